/*
 * Holds a school, username and password as plain strings and exposes them through the
 * SchoolUsernamePasswordLogins interface.
 */
package io.github.elretro.replace.webuntis.model

import io.github.elretro.replace.domain.SchoolUsernamePasswordLogins

data class WebuntisLogins(
    override val school: String, override val username: String, override val password: String
) : SchoolUsernamePasswordLogins
