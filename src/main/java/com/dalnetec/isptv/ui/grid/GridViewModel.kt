/*
 * Drives a catalog grid screen: a coroutine started on construction reloads the snapshot whenever
 * any watched flow emits, then rebuilds the category list and the "Continuar viendo" ids. Shared
 * Compose state is written from that coroutine and from the UI calls selectCategory, onQueryChange
 * and retry. refresh is the single place that derives visibleItems from allItems, cwIds,
 * selectedCatId and query, so each of those changes must be followed by it.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * ViewModel del grid. Renderiza un catálogo (`type`) combinando:
 *  - el catálogo (ContentRepository.snapshot) con sus categorías
 *  - "Continuar viendo" (la fila se oculta si queda vacía)
 *  - búsqueda + filtro de categoría
 *
 * Recarga reactiva: escucha `repo.revision`, `repo.invalidations`,
 * `session.watchHistory(type)` y `retries`; cuando cambia la invalidación
 * se vacía el estado antes de volver a cargar.
 */
class GridViewModel(
    private val repo: ContentRepository,
    private val brandingRepository: BrandingRepository,
    private val session: SessionStore,
    private val type: String,
) : ViewModel() {

    /** Pseudo categoría "Continuar viendo". */
    companion object {
        const val CW_ID = "__CW__"
    }

    /**
     * Starts true so the screen shows loading before the first emission arrives.
     */
    var loading by mutableStateOf(true); private set
    var categories by mutableStateOf<List<HomeCategory>>(emptyList()); private set
    var selectedCatId by mutableStateOf("ALL"); private set
    var query by mutableStateOf(""); private set
    var visibleItems by mutableStateOf<List<CatalogItem>>(emptyList()); private set
    var errorMsg by mutableStateOf(""); private set

    /**
     * Incrementing gives the StateFlow a new value, so combine re-emits and a reload runs even
     * when nothing else changed.
     */
    private val retries = MutableStateFlow(0)

    /** Catálogo crudo. */
    private var allItems: List<CatalogItem> = emptyList()
    /** IDs de "Continuar viendo" presentes en el catálogo, en el orden del historial. */
    private var cwIds: List<String> = emptyList()

    init {
        viewModelScope.launch {
            // Starting at -1 makes the first emission clear state, unless the invalidation value
            // is itself -1.
            var lastInvalidationRevision = -1
            // The revision and retries values are ignored; they only trigger another pass.
            combine(repo.revision, repo.invalidations, session.watchHistory(type).distinctUntilChanged(), retries) { _, invalidation, watched, _ -> invalidation to watched }.collect { (invalidation, watched) ->
                if (invalidation != lastInvalidationRevision) {
                    lastInvalidationRevision = invalidation
                    allItems = emptyList(); visibleItems = emptyList(); categories = emptyList(); cwIds = emptyList()
                    loading = true
                }
                try {
                    val snap = repo.snapshot(type)
                    allItems = snap.items
                    // Keeps history order and drops ids missing from the catalog, e.g. watched [a,
                    // x, b] with catalog {a, b} gives [a, b].
                    cwIds = watched.filter { id -> allItems.any { it.id == id } }
                    categories = buildList {
                        if (cwIds.isNotEmpty()) add(HomeCategory(CW_ID, "Continuar viendo"))
                        add(HomeCategory("ALL", "Todas"))
                        addAll(snap.categories)
                    }
                    // Falls back to "ALL" when the selected category disappeared, e.g. CW_ID after
                    // the history empties.
                    if (categories.none { it.id == selectedCatId }) selectedCatId = "ALL"
                    refresh()
                    errorMsg = ""
                } catch (c: CancellationException) { throw c } catch (e: Exception) {
                    // The error shows only when nothing is loaded; otherwise the previous items
                    // stay visible.
                    errorMsg = if (allItems.isEmpty()) "No se pudo cargar el catálogo. Revisa la conexión y vuelve a intentar." else ""
                }
                loading = false
            }
        }
    }

    /**
     * With items already present, loading stays false so the reload runs without a spinner.
     */
    fun retry() { loading = allItems.isEmpty(); retries.value = retries.value + 1 }

    val cfg: BrandingConfig get() = brandingRepository.current ?: BrandingConfig()

    fun selectCategory(catId: String) { selectedCatId = catId; refresh() }
    fun onQueryChange(value: String) { query = value; refresh() }

    private fun refresh() {
        var list: List<CatalogItem> = when (selectedCatId) {
            "ALL" -> allItems
            // Result follows history order, not catalog order.
            CW_ID -> cwIds.mapNotNull { id -> allItems.firstOrNull { it.id == id } }
            else -> allItems.filter { it.categoryId == selectedCatId }
        }
        val q = query.trim().lowercase()
        // Queries under two characters after trimming leave the list unfiltered: "a" keeps all
        // items, while "Ac" matches case-insensitively.
        if (q.length >= 2) list = list.filter { it.name.lowercase().contains(q) }
        visibleItems = list
    }

}
