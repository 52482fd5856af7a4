package online.dorlelio.player.ui

/** Ayarlar listesindeki tek satir */
private class SettingRow(val label: String, val value: String, val step: (Int) -> Unit)
