package online.dorlelio.player

/** Oynatma istegi: oge sayisi, baslangic konumu ve konuma gore oge. */
class PlayRequest(val size: Int, val start: Int, val live: Boolean, val itemAt: (Int) -> PlayItem)
