/*
 * Credentials as a username and password pair, both non-null strings.
 */
package io.github.elretro.replace.domain

interface UsernamePasswordLogins : Logins {
    val username: String
    val password: String
}
