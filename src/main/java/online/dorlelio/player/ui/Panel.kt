/*
 * Names the panels the UI can show; NONE means no panel is open.
 */
package online.dorlelio.player.ui

enum class Panel { NONE, CHANNELS, SETTINGS, CONTROLS }
