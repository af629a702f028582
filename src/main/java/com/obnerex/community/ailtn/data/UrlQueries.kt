/*
 * Declares a query holder for URLs that offers only transactions.
 */
package com.obnerex.community.ailtn.data

import com.squareup.sqldelight.Transacter

interface UrlQueries : Transacter
