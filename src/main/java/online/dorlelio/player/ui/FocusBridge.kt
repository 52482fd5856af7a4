package online.dorlelio.player.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

/**
 * Rail ile içerik arasındaki geçişler için odak köprüsü:
 *  - İçerik → rail: önce **yapısal** [FocusManager.moveFocus] Sol; çalışmazsa geçerli sekmenin
 *    rail öğesine doğrudan odak istenir.
 *  - Rail → içerik: önce yapısal Sağ; çalışmazsa içeriğin sıçrama hedefine ([content]) odak istenir.
 */
class FocusBridge(tabCount: Int) {
    /**
     * Each requester's index is its tab number, which toRail relies on.
     */
    val rail: List<FocusRequester> = List(tabCount) { FocusRequester() }

    /** Geçerli içerik modunun sıçrama hedefi; yoksa null. */
    var content: FocusRequester? = null

    /** Şu anki üst sekme. */
    var tab: Int = 0

    /** İçerikten rail'e çık: önce yapısal Sol, çalışmazsa geçerli sekmenin rail öğesine odak iste
     *  (sekme, rail sınırlarına kısılır; hatalar yutulur). */
    fun toRail(fm: FocusManager) {
        if (!fm.moveFocus(FocusDirection.Left)) {
            // With zero tabs the index range is empty and coerceIn throws. runCatching absorbs
            // that too, so focus simply stays put.
            runCatching { rail[tab.coerceIn(rail.indices)].requestFocus() }
        }
    }

    /** Rail'den içeriğe: önce yapısal Sağ, çalışmazsa içerik hedefine odak iste (hatalar yutulur). */
    fun toContent(fm: FocusManager) {
        if (!fm.moveFocus(FocusDirection.Right)) {
            // When content is null, nothing is requested and focus stays where the failed move
            // left it.
            runCatching { content?.requestFocus() }
        }
    }
}
