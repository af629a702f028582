/*
 * View model for a screen that picks one of three known sites and tests a URL before switching to
 * it. At start it loads the site ids in a fixed order, fills testUrl with the custom site's stored
 * URL, and points selection at the active site. select() maps the spinner position to an id, tests
 * testUrl, and on success upserts that site with the current slash-S choice and makes it active.
 * Outcomes are posted to LiveData, and Observable is delegated to a BaseObservable so data binding
 * can watch the slash-S switch.
 */
package com.obnerex.community.activity.model

import androidx.annotation.VisibleForTesting
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.Observable
import androidx.databinding.Observable.OnPropertyChangedCallback
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meltafen.facade.extensions.toCommunity
import com.obnerex.community.BR
import com.obnerex.community.R
import com.obnerex.community.activity.TestUrlResult
import com.obnerex.community.activity.UrlType
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import com.obnerex.community.sites.withId
import com.obnerex.community.uri.SlashSValidator
import java.net.URISyntaxException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class SandboxSwitcherViewModel @Throws(URISyntaxException::class) constructor(
    private val slashSValidator: SlashSValidator = GlobalServices.slashSValidator,
) : ViewModel(), Observable {
    private val observable = BaseObservable()

    @VisibleForTesting
    internal val siteIds: MutableLiveData<List<String>> = MutableLiveData()

    /**
     * Any id outside the three known ones throws here, so siteIds must only hold entries from
     * EXPECTED_SITE_IDS_IN_ORDER.
     */
    val spinnerStringResLabels: LiveData<List<Int>> = Transformations.map(siteIds) { siteIds ->
        siteIds.map { siteId ->
            when (siteId) {
                "com.obnerex.main" -> R.string.sandbox_switch_label_main
                "com.obnerex.sandbox" -> R.string.sandbox_switch_label_sandbox
                "com.obnerex.custom_site" -> R.string.sandbox_switch_label_custom
                else -> throw IllegalStateException("Unsupported site id: $siteId")
            }
        }
    }

    val testUrlResult: MutableLiveData<TestUrlResult> = MutableLiveData()

    val testUrl: MutableLiveData<String> = MutableLiveData()
    val isTesting: MutableLiveData<Boolean> = MutableLiveData(false)

    val selection: MutableLiveData<Int> = MutableLiveData()
    val selectedItemPosition: MutableLiveData<Int> = MutableLiveData()

    /**
     * Rebinds to selectedItemPosition on each new siteIds list. An out-of-range position yields
     * false because getOrNull returns null. For example, ids [main, custom_site] with position 1
     * give true.
     */
    val customUrlVisibility = Transformations.switchMap(siteIds) { siteIds ->
        Transformations.map(selectedItemPosition) { position ->
            siteIds.getOrNull(position) == "com.obnerex.custom_site"
        }
    }

    val wasSelectSuccessful = MutableLiveData<Boolean>()

    init {
        viewModelScope.launch {
            // first() reads the site list once, so sites added later do not show up here.
            val validIds = AppServices.sites.allSites().first().map { it.id }

            // the custom site is always offered, even when it does not exist yet
            val allIds = EXPECTED_SITE_IDS_IN_ORDER.filter {
                // If only main exists, allIds becomes [main, custom_site], keeping the fixed
                // order.
                validIds.contains(it) || it == "com.obnerex.custom_site"
            }

            siteIds.postValue(allIds)

            val customUrl = AppServices.sites.allSites().withId("com.obnerex.custom_site").map { it?.url }.firstOrNull()
            // Falls back to an empty string when the custom site has no stored url.
            testUrl.postValue(customUrl ?: "")

            // Fires for every siteIds value, including the one just posted. It sets selection to
            // the active site's index, or -1 when the active id is absent or null.
            siteIds.observeForever { siteIds ->
                val currentlySelectedId = AppServices.sites.active.value?.id
                val newSelection = siteIds.indexOfFirst { currentlySelectedId == it }
                selection.postValue(newSelection)
            }
        }
    }

    val slashSRationaleLink: String = GlobalServices.playgroundManager.slashSRationaleUri.toString()

    /**
     * Backed by the validator's state, not by a field, so the getter always reflects the
     * validator.
     */
    @get:Bindable
    var slashSSwitchChecked: Boolean
        get() = slashSValidator.isSlashSSwitchChecked().value
        set(checked) {
            slashSValidator.toggleSlashSSwitch(checked)
            // make sure we notify observers of the change
            observable.notifyPropertyChanged(BR.slashSSwitchChecked)
        }

    fun select() {
        // Does nothing when ids are not loaded or the position is null or out of range. A null
        // position becomes -1, which getOrNull rejects.
        val id = siteIds.value?.getOrNull(selectedItemPosition.value ?: -1) ?: return
        select(id)
    }

    private fun select(siteId: String) {
        viewModelScope.launch {
            testAndUpsert(siteId, slashSSwitchChecked)
        }
    }

    @VisibleForTesting
    suspend fun testAndUpsert(siteId: String, hasSlashS: Boolean) {
        // Keeps tests from overlapping while one is in flight.
        if (isTesting.value == true) {
            return
        }
        // Set at once (this runs on the main thread), so a second select already sees it.
        isTesting.value = true
        // Tests whatever is in testUrl, whichever site id is being selected.
        val result = GlobalServices.urlTestManager.test(testUrl.value, UrlType.Community)
        val wasSuccessful = result is TestUrlResult.Success

        if (result is TestUrlResult.Success) {
            // The stored url's form depends on hasSlashS, which is also saved with the site.
            val newUrl = result.url.toCommunity(hasSlashS).toString()
            AppServices.mutableSites.upsert(
                siteId,
                newUrl,
                hasSlashS,
                setActive = true,
            )
        }

        // Posted for every outcome, so observers see failures too. Clearing isTesting re-enables
        // select.
        testUrlResult.postValue(result)
        wasSelectSuccessful.postValue(wasSuccessful)
        isTesting.postValue(false)
    }

    /**
     * Callbacks live in the wrapped BaseObservable, which the slashSSwitchChecked setter notifies.
     */
    override fun addOnPropertyChangedCallback(callback: OnPropertyChangedCallback) = observable.addOnPropertyChangedCallback(callback)
    override fun removeOnPropertyChangedCallback(callback: OnPropertyChangedCallback) = observable.removeOnPropertyChangedCallback(callback)

    private companion object {
        // This order fixes the spinner order, and with it what selectedItemPosition and selection
        // index into.
        @Deprecated(message = "this order is what's really important and we should be using an enum or something not a bunch of arbitrary strings")
        val EXPECTED_SITE_IDS_IN_ORDER = listOf(
            "com.obnerex.main",
            "com.obnerex.sandbox",
            "com.obnerex.custom_site",
        )
    }
}
