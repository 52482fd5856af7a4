package online.dorlelio.player.ui

/** Ayarlar listesindeki tek satir */
class SettingRow(val label: String, val value: String, val step: (Int) -> Unit)
