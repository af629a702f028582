// Stand-in for Firebase ML's FirebaseMLException (firebase-ml-vision is not served): a failure of
// the barcode detection.
package com.google.firebase.ml.common

/**
 * This takes only a message, unlike Firebase ML's, which also carries an error code.
 */
class FirebaseMLException(message: String) : Exception(message)
