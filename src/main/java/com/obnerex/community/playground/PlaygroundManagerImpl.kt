/*
 * Implements PlaygroundManager without keeping any state of its own. The current community is read
 * from the active site in AppServices.sites. getCommunity and getUnauthenticatedStartUrl both
 * build the community URI from the site's url and hasSlashS flag, and both throw
 * IllegalStateException when no site is active. The deprecated setter, EULA acceptance, URL-source
 * replacement and the selector and URL-management launches do nothing. The site-selection and EULA
 * checks always report false, and getEulaHtml always throws.
 */
package com.obnerex.community.playground

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.datastore.core.DataStore

import com.meltafen.facade.extensions.BuildTypeX
import com.meltafen.facade.extensions.toCommunity
import com.meltafen.facade.extensions.toLogin
import com.obnerex.community.activity.SandboxSwitcherActivity
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.service.AppServices

import java.net.URI

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * getMode returns buildTypeX exactly as it was passed in here.
 */
class PlaygroundManagerImpl(
    private val buildTypeX: BuildTypeX,
    private val globalData: DataStore<GlobalData>,
    private val sdkManager: CommunitySDKManager
) : PlaygroundManager {

    /**
     * [AppServices.sites] のアクティブなサイトから現在のコミュニティを取得する。
     *
     * **注意：**
     *
     * 現在のコミュニティを扱う場合は [AppServices.mutableSites] に通知し、 [AppServices.sites] から取得できれば十分なので、本メソッドは使わない。
     */
    @Deprecated("The current community should be accessed through AppServices.sites.")
    override suspend fun getCommunity(): PlaygroundCommunity {
        // Reads the active site once. If it is null, let is skipped and the elvis throws;
        // otherwise the return inside let exits first.
        AppServices.sites.active.value?.let {
            // Both toCommunity and toLogin receive hasSlashS, so that flag shapes each URI derived
            // from the site url.
            val communityUrl = URI(it.url).toCommunity(it.hasSlashS)
            // The login URI is derived from the community URI already computed above, not from the
            // raw site url.
            return ValidCommunity(communityUrl, communityUrl.toLogin(it.hasSlashS), it.id)
        } ?: throw IllegalStateException("No active site was set.")
    }

    /**
     * 実装しない。
     * 必要であれば [AppServices.mutableSites] に通知する。
     *
     * **注意：**
     *
     * 現在のコミュニティを扱う場合は [AppServices.mutableSites] に通知し、 [AppServices.sites] から取得できれば十分なので、本メソッドは使わない。
     */
    @Deprecated("The current community should be set through AppServices.mutableSites.")
    override suspend fun setCommunity(communityUrl: URI, loginUrl: URI, name: String) {
        // No operation
    }

    /**
     * 常にfalseを返す。
     *
     * _必要であれば [AppServices.mutableSites] に通知する。_
     */
    override suspend fun shouldSetCommunity(): Boolean {
        // Because of this, shouldSelectSite always emits false, so that check never asks for the
        // community selection screen.
        return false
    }

    /**
     * 現在のコミュニティのURIを返す。
     */
    override suspend fun getUnauthenticatedStartUrl(): URI {
        // Uses the same null handling as getCommunity: without an active site it throws instead of
        // returning a default.
        AppServices.sites.active.value?.let {
            return URI(it.url).toCommunity(it.hasSlashS)
        } ?: throw IllegalStateException("No active site was set.")
    }

    /**
     * 実装しない。
     */
    override suspend fun acceptEula() {
        // No operation
    }

    /**
     * 常にfalseを流すFlowを返す。
     */
    override fun shouldAcceptEula(): Flow<Boolean> {
        // flowOf emits a single false and then completes, so collectors are never asked to show
        // the EULA.
        return flowOf(false)
    }

    /**
     * サンドボックスやPreviewなどを切り替えるスイッチャーを立ち上げる。
     */
    override fun startSandboxSwitcherActivity(context: Context) {
        // The launch runs as a coroutine in AppScope, so this method returns without waiting for
        // startActivity.
        AppScope.launch {
            // The class is looked up by its name at runtime. Class.forName throws
            // ClassNotFoundException if that name stops resolving, for example after a rename.
            context.startActivity(
                Intent(
                    context,
                    Class.forName("com.obnerex.community.activity.SandboxSwitcherActivity")
                )
            )
        }
    }

    override fun isSandboxSwitcherActivity(activity: Activity): Boolean {
        // This is a plain type check, so subclasses of SandboxSwitcherActivity also match.
        return activity is SandboxSwitcherActivity
    }

    /**
     * The return type narrows the interface's URI? to Nothing: any call throws, and no caller ever
     * receives null.
     */
    override fun getEulaHtml(): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getMode(): BuildTypeX? {
        // The property is non-null, so callers through this implementation never get null despite
        // the nullable return type.
        return buildTypeX
    }

    /**
     * Does nothing, so the stored ManagedUrl source_name stays unchanged.
     */
    override suspend fun replaceManagedUrlSource() {
        // No operation
    }

    /**
     *  コミュニティ選択画面を展開する。
     */
    override fun startSelectorActivity(context: Context) {
        // No operation
    }

    /**
     *  URL管理画面を展開する。
     */
    override fun startUrlManagementActivity(context: Context) {
        // No operation
    }
}
