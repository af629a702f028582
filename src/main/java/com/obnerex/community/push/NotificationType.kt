/*
 * Models a push notification kind as a closed choice between the single standard push and a custom
 * push tied to one SfdcId.
 */
package com.obnerex.community.push

import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.sfdcid.SfdcIdSerializer
import kotlinx.serialization.Serializable

@Serializable(with = NotificationSerializer::class)
public sealed class NotificationType {
    @Serializable
    public object StandardPush : NotificationType()

    /**
     * The id goes through SfdcIdSerializer rather than a default serializer.
     */
    @Serializable
    public data class CustomPush(
        @Serializable(with = SfdcIdSerializer::class)
        val id: SfdcId
    ) : NotificationType()
}
