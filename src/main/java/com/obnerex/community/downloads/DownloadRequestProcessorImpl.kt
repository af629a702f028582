/*
 * Resolves a record id to download metadata: findFile picks a lookup from the id's entity type,
 * and each lookup fetches a few fields of the record over REST, then builds the URI of the
 * record's binary body. A ContentDocument resolves through its latest published ContentVersion. A
 * knowledge article first needs its article type, which names the object to query next. Each
 * remote call records a success, warning or failure marker through the delegated MarkerScope, and
 * findFile records the overall outcome.
 */
package com.obnerex.community.downloads

import android.content.Context
import com.obnerex.community.app.mapper
import com.obnerex.community.data.NetworkRequest
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarker.NativeDownloadsFoundFileMetadata
import com.obnerex.community.marker.GlobalMarker.NativeDownloadsRemoteCallFailed
import com.obnerex.community.marker.GlobalMarker.NativeDownloadsRemoteCallSuccess
import com.obnerex.community.marker.GlobalMarker.NativeDownloadsRemoteCallWarning
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.sfdcid.SfdcIdSerializer
import com.obnerex.community.sites.Sites
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONException

/**
 * The MarkerScope delegation supplies mark and markError, which both findFile and the retrieve
 * helper use.
 */
internal class DownloadRequestProcessorImpl(
  private val context: Context,
  private val callWithNetworkRequest: CallWithNetworkRequest,
  private val sites: Sites,
  markerScope: MarkerScope<GlobalMarker>
) : DownloadRequestProcessor, MarkerScope<GlobalMarker> by markerScope {

  /**
   * Every failure inside the try, including a thrown requireNotNull or a null lookup, comes back
   * as FindDownloadableResult.Error rather than propagating; only cancellation escapes.
   */
  override suspend fun findFile(id: SfdcId, fieldType: String?): FindDownloadableResult =
    try {
      val fileInfo = when (id.getEntityType()) {
        EntityType.ContentDocument -> findContentDocument(id)
        EntityType.ContentVersion -> findContentVersion(id)
        EntityType.Attachment -> findAttachment(id)
        EntityType.Document -> findDocument(id)
        EntityType.KnowledgeArticle -> {
          // A missing fieldType throws IllegalArgumentException, which the catch below turns into
          // an Error result.
          requireNotNull(fieldType) { "Expected a field with knowledge article record: $id" }
          findKnowledgeArticle(id, fieldType)
        }
        EntityType.Unknown -> {
          // An unknown type is marked as an error but is returned as Unsupported, not Error, so
          // callers can tell the two apart.
          markError(NativeDownloadsFoundFileMetadata) { unsupportedBlock(id) }
          FindDownloadableResult.Unsupported(id)
        }
      }

      if (fileInfo !is FindDownloadableResult.Unsupported) {
        mark(NativeDownloadsFoundFileMetadata)
      }

      // A lookup returns null when a record or its version id could not be fetched; that null
      // becomes a plain Exception here and is reported as Error by the catch.
      fileInfo ?: throw Exception()
    } catch (e: Throwable) {
      // A cancelled caller stops here instead of going on with an error result.
      if (e is CancellationException) throw e
      markError(NativeDownloadsFoundFileMetadata) { errorBlock(e) }
      FindDownloadableResult.Error(e)
    }

  /**
   * @param fieldType for a Knowledge article, you must set the field type
   */
  private suspend fun findKnowledgeArticle(
    id: SfdcId,
    fieldType: String
  ): FindDownloadableResult.Downloadable? {
    // Only ArticleType is read here, because its value is the object type that holds the article's
    // file fields.
    val knowledgeArticleVersion = callWithNetworkRequest.retrieve<KnowledgeArticleVersion>(
      objectType = "KnowledgeArticleVersion",
      id = id,
      "ArticleType"
    ) ?: return null

    val articleType = knowledgeArticleVersion.articleType

    // Field names are built from fieldType: for a fieldType F the query asks for F__Name__s and
    // F__ContentType__s, and the body is F__Body__s.
    val knowledgeArticle = callWithNetworkRequest.retrieve<KnowledgeArticle>(
      objectType = articleType,
      id = id,
      fieldType + "__Name__s",
      fieldType + "__ContentType__s"
    ) ?: return null

    val fieldURI: URI = getDataUrl(
      objectType = articleType,
      id = id,
      subtype = fieldType + "__Body__s"
    )

    return FindDownloadableResult.Downloadable(
      restRequired = true,
      dataURI = fieldURI,
      fileExtension = knowledgeArticle.contentType,
      name = knowledgeArticle.name
    )
  }

  /**
   * A ContentDocument has no body of its own, so the result describes its latest published
   * ContentVersion.
   */
  private suspend fun findContentDocument(id: SfdcId): FindDownloadableResult.Downloadable? {
    val contentDocument = callWithNetworkRequest.retrieve<ContentDocument>(
      objectType = "ContentDocument",
      id = id,
      "LatestPublishedVersionId"
    ) ?: return null

    val versionId = contentDocument.latestPublishedVersionId ?: return null
    return findContentVersion(versionId)
  }

  private suspend fun findContentVersion(id: SfdcId): FindDownloadableResult.Downloadable? {
    val values = callWithNetworkRequest.retrieve<FileValues.DownloadFileValues>(
      objectType = "ContentVersion",
      id = id,
      "Title",
      "FileExtension"
    ) ?: return null

    val fieldURI: URI = getDataUrl(
      objectType = "ContentVersion",
      id = id,
      subtype = "VersionData"
    )

    return FindDownloadableResult.Downloadable(
      restRequired = false,
      dataURI = fieldURI,
      fileExtension = values.fileExtension,
      name = values.title
    )
  }

  private suspend fun findAttachment(id: SfdcId): FindDownloadableResult.Downloadable? {
    val attachment = callWithNetworkRequest.retrieve<FileValues.AttachmentFileValues>(
      objectType = "Attachment",
      id = id,
      "Name",
      "ContentType"
    ) ?: return null

    val fieldURI: URI = getDataUrl(
      objectType = "Attachment",
      id = id,
      subtype = "Body"
    )

    return FindDownloadableResult.Downloadable(
      restRequired = true,
      dataURI = fieldURI,
      fileExtension = attachment.contentType,
      name = attachment.name
    )
  }

  private suspend fun findDocument(id: SfdcId): FindDownloadableResult.Downloadable? {
    val document = callWithNetworkRequest.retrieve<FileValues.DocumentFileValues>(
      objectType = "Document",
      id = id,
      "Name",
      "Type"
    ) ?: return null

    val fieldURI: URI = getDataUrl(
      objectType = "Document",
      id = id,
      subtype = "Body"
    )

    return FindDownloadableResult.Downloadable(
      restRequired = false,
      dataURI = fieldURI,
      fileExtension = document.type,
      name = document.name
    )
  }

  /**
   * Runs on NetworkScope's context with CacheStrategy.Ignore, so each lookup goes to the network
   * rather than a cache. Failures whose message contains NOT_FOUND are marked only as a warning;
   * any other failure is marked as failed. Callers treat a null result as a missing record.
   */
  private suspend inline fun <reified T> CallWithNetworkRequest.retrieve(
    objectType: String,
    id: SfdcId,
    vararg fields: String
  ): T? = withContext(NetworkScope.coroutineContext) {
    // Create a request object
    val networkRequest = retrieveRequest(
      objectType = objectType,
      path = id.toString(),
      fields = *fields
    )

    // Make the network request
    this@retrieve.get<T>(
      cacheStrategy = CacheStrategy.Ignore,
      networkRequest = networkRequest
    ) {
      // Handle the exception
      if (it is CallFailedException && it.msg?.contains("NOT_FOUND") == true) {
        markError(NativeDownloadsRemoteCallWarning) { errorBlock(it) }
      } else {
        markError(NativeDownloadsRemoteCallFailed) { errorBlock(it) }
      }
    }.doIfSuccess {
      // Mark our success
      mark(NativeDownloadsRemoteCallSuccess)
    }
  }

  /**
   * No call is made: a retrieve request is built only to take its path. For example, subtype Body
   * on id X yields the retrieve path of the object type with X/Body appended, adjusted for the
   * active site.
   */
  internal suspend fun getDataUrl(objectType: String, id: SfdcId, subtype: String): URI {
    val objectTypeRequest = retrieveRequest(
      objectType = objectType,
      path = "$id/$subtype"
    )
    return URI(objectTypeRequest.path)
  }

  /**
   * The API version comes from the context. getDataUrl passes no fields, giving an empty field
   * list. Null extra headers become an empty map.
   */
  internal suspend fun retrieveRequest(
    objectType: String,
    path: String,
    vararg fields: String
  ): NetworkRequest {
    val request = RestRequest.getRequestForRetrieve(
      ApiVersionStrings.getVersionNumber(context),
      objectType,
      path,
      fields.toList()
    )
    return NetworkRequest(
      method = "GET",
      headers = request.additionalHttpHeaders.orEmpty(),
      path = withActiveSiteUrl(request, sites),
    )
  }

  /**
   * Deserialization picks the concrete subtype from the keys in the JSON object, so the retrieve
   * calls need only ask for the right fields.
   */
  @Serializable(with = FileValues.FileValuesSerializer::class)
  sealed class FileValues {
    @Serializable
    internal class DownloadFileValues(
      @SerialName("FileExtension")
      val fileExtension: String,
      @SerialName("Title")
      val title: String
    ) : FileValues()

    @Serializable
    internal class AttachmentFileValues(
      @SerialName("ContentType")
      val contentType: String,
      @SerialName("Name")
      val name: String
    ) : FileValues()

    @Serializable
    internal class DocumentFileValues(
      @SerialName("Type")
      val type: String,
      @SerialName("Name")
      val name: String
    ) : FileValues()

    internal object FileValuesSerializer : JsonContentPolymorphicSerializer<FileValues>(FileValues::class) {
      // The subtype is chosen by which of its identifying fields the JSON object carries
      override fun selectDeserializer(element: JsonElement) = when {
        // The order matters: an object with FileExtension is read as DownloadFileValues even if it
        // also has ContentType or Type. An object with none of the three throws JSONException, and
        // a non-primitive value makes jsonPrimitive throw.
        element.jsonObject["FileExtension"]?.jsonPrimitive != null -> DownloadFileValues.serializer()
        element.jsonObject["ContentType"]?.jsonPrimitive != null -> AttachmentFileValues.serializer()
        element.jsonObject["Type"]?.jsonPrimitive != null -> DocumentFileValues.serializer()
        else -> throw JSONException("Invalid json element")
      }
    }
  }

  /**
   * Holds the article's object type name, used as objectType for the second retrieve in
   * findKnowledgeArticle.
   */
  @Serializable
  internal data class KnowledgeArticleVersion(
    @SerialName("ArticleType")
    val articleType: String
  )

  @Serializable(with = KnowledgeArticleSerializer::class)
  internal class KnowledgeArticle(
    val name: String,
    val contentType: String
  )

  /**
   * The field keys depend on the requested field type, so they are matched by suffix instead of
   * fixed serial names.
   */
  internal object KnowledgeArticleSerializer : KSerializer<KnowledgeArticle> {
    /**
     * A new descriptor is built on each access; it declares no elements because decoding goes
     * through a map instead.
     */
    override val descriptor: SerialDescriptor
      get() = buildClassSerialDescriptor("KnowledgeArticleSerializer")

    override fun deserialize(decoder: Decoder): KnowledgeArticle {
      // The record also carries other values, such as its attributes object, so each value is
      // read as JSON and only the two fields are taken as text.
      val map = MapSerializer(String.serializer(), JsonElement.serializer()).deserialize(decoder)
      // first throws NoSuchElementException when no key ends with the suffix. If several keys
      // match, the first in map order wins.
      val name = map.entries.first { (key) -> key.endsWith("__Name__s") }.value.jsonPrimitive.content
      val contentType = map.entries.first { (key) -> key.endsWith("__ContentType__s") }.value.jsonPrimitive.content
      return KnowledgeArticle(name, contentType)
    }

    /**
     * Writes the two values as a JSON object with keys name and contentType, then encodes that
     * whole object as a single string value.
     */
    override fun serialize(encoder: Encoder, value: KnowledgeArticle) {
      encoder.encodeString(
        Json.encodeToString(
          mutableMapOf<String, JsonElement>().apply {
            put("name", mapper.encodeToJsonElement(String.serializer(), value.name))
            put("contentType", mapper.encodeToJsonElement(String.serializer(), value.contentType))
          }
        )
      )
    }
  }

  /**
   * The version id is parsed by SfdcIdSerializer, so findContentDocument gets an SfdcId it can
   * pass straight to findContentVersion.
   */
  @Serializable
  internal data class ContentDocument(@SerialName("LatestPublishedVersionId") @Serializable(SfdcIdSerializer::class) val latestPublishedVersionId: SfdcId)
}
