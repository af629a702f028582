/*
 * Holds the feedback form's state as LiveData: one selectable item for each Issue value, the
 * free-form text, the contact opt-in and the sending flag. Toggling an IssueItem re-posts
 * issueItems, which recomputes selectedIssues and the flags built from it, and canSendFeedback
 * combines those with the text and sending state.
 */
package com.obnerex.community.feedbackui.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.obnerex.community.livedata.all
import com.obnerex.community.livedata.not

class FeedbackViewModel : ViewModel() {
    inner class IssueItem(val issue: Issue) {
        var isSelected: Boolean = false
            set(value) {
                field = value
                // Re-post the same set so observers of issueItems are notified
                issueItems.value?.let { issueItems.postValue(it) }
            }
    }

    /**
     * Every item starts unselected, so selectedIssues begins empty.
     */
    val issueItems = MutableLiveData<Set<IssueItem>>(Issue.values().map { IssueItem(it) }.toSet())

    val freeFormFeedback = MutableLiveData<String>()

    val hasOptedInToContact: MutableLiveData<Boolean> = MutableLiveData(true)

    val selectedIssues: LiveData<Set<Issue>> = issueItems.map {
        it.filter { it.isSelected }.map { it.issue }.toSet()
    }

    val hasFreeFormFeedback: LiveData<Boolean> = freeFormFeedback.map { !it.isNullOrEmpty() }

    val isAtLeastOneIssueSelected: LiveData<Boolean> = selectedIssues.map { it.isNotEmpty() }

    val isFeedbackSending: MutableLiveData<Boolean> = MutableLiveData(false)

    val canSendFeedback: LiveData<Boolean> = all(hasFreeFormFeedback, isAtLeastOneIssueSelected, !isFeedbackSending)
}
