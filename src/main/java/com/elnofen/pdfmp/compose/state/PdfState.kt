/*
 * Loads a PDF from bytes or a file path into a PdfDocument and records each page's aspect ratio
 * for a clamped page range. It then turns a bound LazyListState and horizontal ScrollState,
 * together with the zoom and the viewport size, into the slices of pages on screen. Those slices
 * become PageTransforms, which renderViewport hands with a newly allocated ConsumerBuffer to the
 * document. Gestures come in through onScroll and zoomBy, which move both scroll states within the
 * zoomed width. The document is opened, rendered and closed on one single-thread dispatcher, so
 * these steps never overlap.
 */
package com.elnofen.pdfmp.compose.state

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.elnofen.pdfmp.ConsumerBuffer
import com.elnofen.pdfmp.engine.PdfDocument
import com.elnofen.pdfmp.model.BufferInfo
import com.elnofen.pdfmp.model.PageTransform
import com.elnofen.pdfmp.model.RenderRequest
import com.elnofen.pdfmp.model.RenderResponse
import com.elnofen.pdfmp.model.calculateSize
import com.elnofen.pdfmp.source.PdfSource
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.io.Buffer
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

@Composable
fun rememberPdfState(
    pdfSource: PdfSource,
    pageRange: IntRange? = 0..Int.MAX_VALUE,
    pageSpacing: Dp = 0.dp,
): PdfState {
    val scope = rememberCoroutineScope()
    val pageSpacingPx = with(LocalDensity.current) {
        pageSpacing.toPx().toInt()
    }
    // remember has no keys, so later changes to pdfSource, pageRange, pageSpacing or density do
    // not reach an existing state.
    val state = remember {
        PdfState(
            pdfSource,
            pageRange,
            pageSpacingPx = pageSpacingPx,
            coroutineScope = scope
        )
    }
    // This runs on every composition, but the effect is keyed on the state, so the document is
    // opened once per state.
    state.OpenDisposableDocument()
    return state
}

/**
 * The zoom and the pages on screen, in pixels of the viewport.
 */
class LayoutInfo(val zoom: State<Float>, val pages: List<VisiblePageInfo>)

class PdfState(
    private val pdfSource: PdfSource,
    private val requestedRange: IntRange?,
    private val pageSpacingPx: Int,
    private val coroutineScope: CoroutineScope,
) {
    // The document is used from one thread at a time: opened, rendered and closed in turn.
    private val renderContext = Dispatchers.IO.limitedParallelism(1)
    /**
     * Stays null until loading succeeds, and renderViewport returns null while it is null.
     */
    private var document: PdfDocument? = null
    /**
     * Both scroll holders are snapshot state, so the layout derivation runs again once bind sets
     * them.
     */
    private var listState by mutableStateOf<LazyListState?>(null)
    private var horizontalScroll by mutableStateOf<ScrollState?>(null)
    /**
     * A factor of 1 fits a page to the viewport width; the same State object is passed on inside
     * LayoutInfo.
     */
    private val zoom = mutableFloatStateOf(1f)
    private val viewportSize = mutableStateOf(Size.Zero)
    val viewport: State<Size> = viewportSize

    var displayState by mutableStateOf<DisplayState>(DisplayState.Initializing)
        private set
    val isInitialized = derivedStateOf { displayState == DisplayState.Active }
    var pages by mutableStateOf(emptyList<PdfPageState>())
        private set
    /**
     * Set on the render thread just before pages is assigned, so it always matches the list held
     * in pages.
     */
    var pageRange = IntRange.EMPTY
        private set

    @Composable
    fun OpenDisposableDocument() {
        DisposableEffect(this) {
            val job = coroutineScope.launch {
                displayState = try {
                    pages = withContext(renderContext) {
                        val bytes = when (pdfSource) {
                            is PdfSource.PdfBytes -> pdfSource.bytes
                            is PdfSource.PdfPath -> SystemFileSystem.source(pdfSource.path).buffered().use { it.readByteArray() }
                        }
                        val doc = PdfDocument(bytes).also { document = it }
                        // A null range means the whole document. For example, 0..Int.MAX_VALUE on
                        // a 5-page file clamps to 0..4, while 10..20 on that file gives an empty
                        // range with no pages.
                        val range = requestedRange ?: 0..Int.MAX_VALUE
                        pageRange = max(range.first, 0)..min(range.last, doc.pageCount - 1)
                        // The ratio is width over height, so a 600×800 page gives 0.75.
                        pageRange.map { i -> doc.pageSize(i).let { (w, h) -> PdfPageState(i, w / h) } }
                    }
                    DisplayState.Active
                } catch (e: Exception) {
                    DisplayState.Error(e)
                }
            }
            onDispose {
                job.cancel()
                // Closing runs in a fresh scope on the render dispatcher, so it queues behind any
                // render in progress and is not cancelled along with the composition scope.
                CoroutineScope(renderContext).launch { document?.close() }
            }
        }
    }

    suspend fun bind(listState: LazyListState, horizontalScroll: ScrollState) {
        this.horizontalScroll = horizontalScroll
        this.listState = listState
    }

    fun setViewport(size: Size) {
        viewportSize.value = size
    }

    // At zoom 1 a page is as wide as the viewport.
    private fun scaledWidth() = (viewport.value.width * zoom.floatValue).toInt()

    /**
     * For example, a viewport 1000 wide at zoom 1.5 can scroll 500 sideways, and at zoom 1 it
     * cannot scroll sideways at all.
     */
    private fun maxScrollX() = viewport.value.width * (zoom.floatValue - 1)

    fun scaledPageSpacing() = (pageSpacingPx * zoom.floatValue).toInt()

    private fun spacingBelow(pageIdx: Int) = if (pageIdx != pageRange.last) scaledPageSpacing() else 0

    /**
     * The page's size with the spacing below it, which the last page has not.
     */
    @Composable
    fun rememberScaledPageSize(pageIdx: Int): State<DpSize> {
        val density = LocalDensity.current
        return remember(pageIdx, density) {
            derivedStateOf {
                // pages is indexed by position within pageRange, not by page number. For example,
                // a 1000-wide viewport at zoom 1 with ratio 0.75 gives a height of 1333 before
                // spacing.
                val height = (scaledWidth() / pages[pageIdx - pageRange.first].aspectRatio).toInt()
                with(density) { DpSize(scaledWidth().toDp(), (height + spacingBelow(pageIdx)).toDp()) }
            }
        }
    }

    private val layout = derivedStateOf {
        // Yields null until bind has supplied a list state.
        val info = listState?.layoutInfo ?: return@derivedStateOf null
        val scrollX = horizontalScroll?.value ?: 0
        val width = scaledWidth()
        val viewportHeight = info.viewportSize.height
        // Bottom of the previous slice on screen.
        var y = 0
        val visible = info.visibleItemsInfo.mapNotNull { item ->
            // Heights come from the items, so that they agree with the offsets while the list has
            // not yet been measured at a new zoom or viewport.
            val pageIdx = item.key as Int
            val height = item.size - spacingBelow(pageIdx)
            val top = item.offset
            // Items lying wholly above or below the viewport, including ones where only their
            // spacing shows, are dropped.
            if (top + height <= 0 || top >= viewportHeight) return@mapNotNull null
            VisiblePageInfo(
                pageIdx,
                topCutoff = max(0, -top).toFloat(),
                bottomCutoff = max(0, top + height - viewportHeight).toFloat(),
                leftCutoff = scrollX,
                rightCutoff = max(0, width - scrollX - viewport.value.width.toInt()),
                scaledWidth = width.toFloat(),
                scaledHeight = height.toFloat(),
                topGap = max(top, 0) - y,
            ).also { y = min(top + height, viewportHeight) }
        }
        LayoutInfo(zoom, visible)
    }

    @Composable
    fun layoutInfo(): State<LayoutInfo?> = layout

    /**
     * Recomputes only when the layout changes; the float cutoffs are truncated to whole pixels.
     */
    private val transforms = derivedStateOf {
        val info = layout.value ?: return@derivedStateOf emptyList()
        info.pages.map {
            PageTransform(
                it.pageIdx, it.scaledWidth.toInt(), it.scaledHeight.toInt(), info.zoom.value, it.topGap,
                it.topCutoff.toInt(), it.bottomCutoff.toInt(), it.leftCutoff, it.rightCutoff,
            )
        }
    }

    @Composable
    fun produceImageTransforms(): State<List<PageTransform>> = transforms

    /**
     * Returns null when there is nothing to draw or no open document. On success, the caller
     * receives the buffer and with it the duty to free it.
     */
    suspend fun renderViewport(transforms: List<PageTransform>): Pair<RenderResponse, ConsumerBuffer>? {
        if (transforms.isEmpty()) return null
        var allocated: ConsumerBuffer? = null
        return try {
            withContext(renderContext) {
                document?.let { doc ->
                    val (width, height) = transforms.calculateSize()
                    val buffer = ConsumerBuffer(BufferInfo(width, height)).also { allocated = it }
                    val request = RenderRequest(transforms, scaledPageSpacing(), 0, buffer.info)
                    // The document writes pixels into the buffer and returns packed bytes, which
                    // are decoded into the response.
                    Pair(RenderResponse.unpack(Buffer().apply { write(doc.render(request.pack(), buffer)) }), buffer)
                }
            }
        } catch (e: CancellationException) {
            // A render that is cancelled before it returns frees its buffer, as no caller gets it.
            allocated?.free()
            throw e
        }
    }

    suspend fun renderFullPage(transform: PageTransform) = renderViewport(listOf(transform))

    fun onScroll(offset: Offset) {
        // The sign is flipped because content moves against the drag, and the list itself clamps
        // the vertical scroll at its ends.
        listState?.dispatchRawDelta(-offset.y)
        // Sideways only as far as the zoomed page is wider than the viewport.
        horizontalScroll?.let { it.dispatchRawDelta((-offset.x).coerceIn(-it.value.toFloat(), maxScrollX() - it.value)) }
    }

    /**
     * Zooms around [position]: the document point under it stays there.
     */
    fun zoomBy(factor: Float, position: Offset) {
        val list = listState ?: return
        val scroll = horizontalScroll ?: return
        // Never below 1, where a page is as wide as the viewport.
        val newZoom = (zoom.floatValue * factor).coerceAtLeast(1f)
        val f = newZoom / zoom.floatValue
        zoom.floatValue = newZoom
        // Distances from the first visible page's top and the pages' left edge grow by f.
        list.requestScrollToItem(list.firstVisibleItemIndex, ((list.firstVisibleItemScrollOffset + position.y) * f - position.y).roundToInt())
        // For example, scroll 0, pointer x 500, f = 2 and width 1000 at zoom 2 give a target of
        // 500, within 0..1000, so the scroll moves by 500.
        scroll.dispatchRawDelta(((scroll.value + position.x) * f - position.x).coerceIn(0f, maxScrollX()) - scroll.value)
    }
}
