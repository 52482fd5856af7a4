/*
 * Builds PlayRequests for live channels, a single movie and a show's episodes. start picks the
 * first item, and itemAt builds an item only when it is asked for one by index into the captured
 * list. Live keys start with "L" and episode keys with "E".
 */
package online.dorlelio.player.ui

import online.dorlelio.player.AppViewModel
import online.dorlelio.player.Channel
import online.dorlelio.player.Episode
import online.dorlelio.player.Media
import online.dorlelio.player.PlayItem
import online.dorlelio.player.PlayRequest

// ── İstekler ───────────────────────────────────────────────────────────
fun liveRequest(vm: AppViewModel, list: List<Channel>, i: Int) = PlayRequest(
    size = list.size,
    start = i,
    live = true,
    itemAt = { k ->
        val c = list[k]
        PlayItem(c.name, vm.categoryName(c.categoryId), c.logo, vm.streamUrl(c), "L" + c.id, c.id)
    },
)

/**
 * size is 1, so itemAt ignores its index. A blank rating gives an empty subtitle; otherwise the
 * subtitle is "★ " plus the rating.
 */
fun movieRequest(vm: AppViewModel, m: Media) = PlayRequest(
    size = 1,
    start = 0,
    live = false,
    itemAt = {
        PlayItem(
            title = m.name,
            subtitle = if (m.rating.isBlank()) "" else "★ " + m.rating,
            logo = m.poster,
            url = vm.movieUrl(m),
            key = m.key(),
        )
    },
)

/**
 * The title joins the show name with the season and episode numbers. For example, season 2 episode
 * 5 gives "S2 B5".
 */
fun episodeRequest(vm: AppViewModel, show: Media, eps: List<Episode>, i: Int) = PlayRequest(
    size = eps.size,
    start = i,
    live = false,
    itemAt = { k ->
        val e = eps[k]
        PlayItem("${show.name}  •  S${e.season} B${e.num}", e.title, show.poster, vm.episodeUrl(e), "E" + e.id)
    },
)
