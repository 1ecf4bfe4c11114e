/*
 * Data class holding DSB username and password, with value equality and copy.
 */
package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.UsernamePasswordLogins

data class DsbLogins(
    override val username: String,
    override val password: String
) : UsernamePasswordLogins
