package online.dorlelio.player

// İçerik türü: film veya dizi.
enum class Kind { MOVIE, SERIES }
