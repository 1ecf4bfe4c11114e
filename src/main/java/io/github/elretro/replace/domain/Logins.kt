/*
 * Empty marker type that UsernamePasswordLogins builds on with its username and password fields.
 */
package io.github.elretro.replace.domain

interface Logins
