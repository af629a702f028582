/*
 * Maps a record id to the kind of stored object it names, checking fixed prefixes in order; an id
 * that matches none gives Unknown.
 */
package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId

enum class EntityType {
    ContentDocument,
    ContentVersion,
    Attachment,
    Document,
    KnowledgeArticle,
    Unknown
}

/**
 * The record's object type, read from its key prefix (the first three characters of the id).
 */
fun SfdcId.getEntityType(): EntityType = when {
    id.startsWith("069") -> EntityType.ContentDocument
    id.startsWith("068") -> EntityType.ContentVersion
    id.startsWith("00P") -> EntityType.Attachment
    id.startsWith("015") -> EntityType.Document
    // Only two characters are compared here, unlike the three-character checks above.
    id.startsWith("ka") -> EntityType.KnowledgeArticle
    else -> EntityType.Unknown
}
