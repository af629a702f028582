/*
 * Defines the contract the app uses to get ready to open a community. It covers the current
 * community, whether a selection screen or EULA must come first, and the URI for unauthenticated
 * browsing. It also starts the sandbox switcher, selector and URL-management screens. getCommunity
 * and setCommunity are deprecated: the active site is meant to be written to
 * AppServices.mutableSites and read from AppServices.sites. Every member is abstract except
 * slashSRationaleUri, which has a default getter.
 */
package com.obnerex.community.playground

import android.app.Activity
import android.content.Context

import com.meltafen.facade.extensions.BuildTypeX

import java.net.URI

import kotlinx.coroutines.flow.Flow

/**
 * 最初の入力画面を管理するためのインターフェースである。
 *
 * コミュニティのURLを保持し、ブランドの起動に利用する。
 */
interface PlaygroundManager {
    /**
     * The default getter builds a new URI from a fixed help-page address on each read, and
     * implementations may override it. The URI constructor would throw URISyntaxException on a
     * malformed string.
     */
    val slashSRationaleUri: URI
        get() = URI("https://help.salesforce.com/s/articleView?id=sf.branded_apps_exp_cloud_slash.htm&type=5")

    /**
     * 現在のコミュニティを参照するためのコミュニティ情報を取得する。
     *
     * **注意：**
     *
     * 現在のコミュニティを扱う場合は [AppServices.mutableSites] に通知し、 [AppServices.sites] から取得できれば十分なので、本メソッドは使わない。
     */
    @Deprecated("The current community should be accessed through AppServices.sites.")
    suspend fun getCommunity(): PlaygroundCommunity

    /**
     * 現在のコミュニティ情報を格納する。
     *
     * **注意：**
     *
     * 現在のコミュニティを扱う場合は [AppServices.mutableSites] に通知し、 [AppServices.sites] から取得できれば十分なので、本メソッドは使わない。
     */
    @Deprecated("The current community should be set through AppServices.mutableSites.")
    suspend fun setCommunity(
        communityUrl: URI,
        loginUrl: URI,
        name: String
    )

    /**
     * 現在のコミュニティを設定する必要があるかどうかを判定する
     *
     * @return 必要である場合true、コミュニティが設定済の場合false
     */
    suspend fun shouldSetCommunity(): Boolean

    /**
     * SDKログインしていないユーザーが非認証画面を閲覧する際に表示する最初のURI。
     */
    suspend fun getUnauthenticatedStartUrl(): URI

    /**
     * SDKログインする前に、永続的に受諾済みであることを記憶する。
     */
    suspend fun acceptEula()

    /**
     * SDKログインする前に表示するEULAを受諾する必要がある場合trueとなるFlowを返す。
     */
    fun shouldAcceptEula(): Flow<Boolean>

    /**
     * Salesforceにログインする前に表示するEULAのHTMLをが格納されたローカルファイルへのURIを返す。
     */
    fun getEulaHtml(): URI?

    /**
     * トランスパレントアプリの振る舞いを選択するモードを返す。
     *
     * @return トランスパレントアプリの振る舞いを選択するモードを返す。
     */
    fun getMode(): BuildTypeX?

    /**
     * サンドボックスやPreviewなどを切り替えるスイッチャーを立ち上げる。
     */
    fun startSandboxSwitcherActivity(context: Context)

    /**
     * 与えられたアクティビティがサンドボックススイッチャーアクティビティである場合、true
     */
    fun isSandboxSwitcherActivity(activity: Activity): Boolean

    /**
     *  Playgroundを構成するDBのManagedUrlのsource_nameを更新する。
     */
    suspend fun replaceManagedUrlSource()

    /**
     *  コミュニティ選択画面を展開する。
     */
     fun startSelectorActivity(context: Context)

    /**
     *  URL管理画面を展開する。
     */
    fun startUrlManagementActivity(context: Context)
}
