// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase): the receiver of
// the remote-config extension. No network.
package com.google.firebase.ktx

object Firebase
