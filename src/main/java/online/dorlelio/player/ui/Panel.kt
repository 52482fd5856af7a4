package online.dorlelio.player.ui

private enum class Panel { NONE, CHANNELS, SETTINGS, CONTROLS }
