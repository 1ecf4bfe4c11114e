/*
 * Extends username and password credentials with a school field held as a string.
 */
package io.github.elretro.replace.domain

interface SchoolUsernamePasswordLogins : UsernamePasswordLogins{
    val school: String
}
