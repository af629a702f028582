package com.meltafen.facade.extensions

/** The end-user licence agreement a playground build asks the user to accept. */
class Eula
