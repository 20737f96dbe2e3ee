package com.dalnetec.isptv.data.tmdb

/** A cast entry: the actor's name, the character played and the actor's photo. */
data class CastMember(val name: String, val character: String, val photo: String)
