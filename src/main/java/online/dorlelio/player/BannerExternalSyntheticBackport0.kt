package online.dorlelio.player
