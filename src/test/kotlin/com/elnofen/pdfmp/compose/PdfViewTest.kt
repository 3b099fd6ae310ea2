/*
 * Composes PdfView offscreen on PDFs built with PDFBox, then sends wheel events and renders frames
 * until the pixels, zoom or display state match. Scene coroutines run only when render drains the
 * queue, and frame time moves by a fixed 20 ms, so the tests step the scene themselves.
 */
package com.elnofen.pdfmp.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.elnofen.pdfmp.compose.source.asyncPdfResource
import com.elnofen.pdfmp.compose.source.pdfResource
import com.elnofen.pdfmp.compose.state.DisplayState
import com.elnofen.pdfmp.compose.state.PdfState
import com.elnofen.pdfmp.compose.state.rememberPdfState
import com.elnofen.pdfmp.compose.state.zoomPercents
import com.elnofen.pdfmp.source.PdfSource
import java.awt.Color as AwtColor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.BiFunction
import kotlin.coroutines.CoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.fail
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.io.files.Path
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.jetbrains.skia.impl.Stats

/**
 * PdfView in a 200 x 300 px scene at density 1, on 100 x 100 pt pages: at zoom 1 a page is
 * 200 px high, with 10 px of spacing below it.
 */
class PdfViewTest {
    /**
     * Set by show, which every test calls first; close reads it after each test.
     */
    private lateinit var scene: ImageComposeScene
    private var state: PdfState? = null
    private var zoom = 0
    /**
     * Frame time in nanoseconds for scene.render, moved on by 20 ms at each render.
     */
    private var time = 0L

    /** Runs the scene's coroutines on the test thread, before each frame. */
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Only queues work, so no scene coroutine runs until render drains the queue on the test
     * thread.
     */
    private val testThread = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { tasks.add(block) }
    }

    /** One page a colour, each with its rectangles (x, y from the top, w, h in pt) in black. */
    private fun pdf(vararg pages: AwtColor, black: List<FloatArray> = emptyList()) = PDDocument().use { doc ->
        for (colour in pages) {
            val page = PDPage(PDRectangle(100f, 100f)).also(doc::addPage)
            PDPageContentStream(doc, page).use { content ->
                content.setNonStrokingColor(colour)
                content.addRect(0f, 0f, 100f, 100f)
                content.fill()
                content.setNonStrokingColor(AwtColor.BLACK)
                // PDF y counts up from the bottom: a rectangle y from the top and h high starts at
                // 100 - y - h, which is 15 for y 75 and h 10.
                black.forEach { (x, y, w, h) -> content.addRect(x, 100f - y - h, w, h) }
                content.fill()
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    /**
     * Nothing is composed while source returns null; the default range runs past any page count.
     */
    private fun show(pageRange: IntRange? = 0..Int.MAX_VALUE, source: @Composable () -> PdfSource?) {
        scene = ImageComposeScene(200, 300, Density(1f), testThread) {
            source()?.let {
                val s = rememberPdfState(it, pageRange, pageSpacing = 10.dp)
                state = s
                zoom = s.zoomPercents().value
                PdfView(s, Modifier.fillMaxSize())
            }
        }
    }

    /** Cancels the scene's renders, so that none runs into the next test. */
    @AfterTest
    fun close() = scene.close()

    private fun render(): PixelMap {
        // Because polling goes on until the queue is empty, it also runs tasks that are queued
        // while draining.
        generateSequence { tasks.poll() }.forEach { it.run() }
        time += 20_000_000
        val image = scene.render(time).toComposeImageBitmap()
        // Closing the frame's Skia bitmap after reading its pixels keeps test frames out of the
        // Bitmap count.
        return image.toPixelMap().also { image.asSkiaBitmap().close() }
    }

    private fun await(step: () -> Unit = {}, done: (PixelMap) -> Boolean) {
        // Tries at most 500 frames, with a 20 ms sleep after each one that does not match; step
        // runs before each frame, for example a wheel event that repeats until the view arrives.
        repeat(500) {
            step()
            if (done(render())) return
            Thread.sleep(20)
        }
        fail("not reached")
    }

    private fun wheel(x: Float, y: Float, delta: Offset, ctrl: Boolean = false) = scene.sendPointerEvent(
        PointerEventType.Scroll, Offset(x, y), scrollDelta = delta,
        keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = ctrl),
    )

    /** Pixels of row y, from x0 until x1, neither black nor white: a blurred edge. */
    private fun PixelMap.grey(y: Int, x0: Int, x1: Int) = (x0 until x1).count { this[it, y].red in 0.1f..0.9f }

    @Test
    fun pathOpensPagesSpacedApartAndTheWheelScrolls() {
        val file = File.createTempFile("pages", ".pdf").apply { deleteOnExit() }
        file.writeBytes(pdf(AwtColor.RED, AwtColor.GREEN, AwtColor.BLUE))
        show { pdfResource(Path(file.path)) }
        // The red page is at rows 0 to 199, the spacing at 200 to 209 is transparent, and the
        // green page starts at 210.
        await { it[100, 100] == Color.Red && it[100, 205] == Color.Transparent && it[100, 250] == Color.Green }
        // Wheel steps repeat until the green page reaches the top row.
        await({ wheel(100f, 100f, Offset(0f, 1f)) }) { it[100, 5] == Color.Green }
    }

    @Test
    fun rangeIsClampedAndBytesOpen() {
        // Range 1..9 on three pages shows pages 1 and 2: green at the top, then the gap, then
        // blue.
        show(1..9) { pdfResource(pdf(AwtColor.RED, AwtColor.GREEN, AwtColor.BLUE)) }
        await { it[100, 5] == Color.Green && it[100, 205] == Color.Transparent && it[100, 250] == Color.Blue }
    }

    @Test
    fun asyncSourceOpensOnceLoaded() {
        // The source stays null during the 50 ms load, so the view appears only after it.
        show { asyncPdfResource { delay(50); pdf(AwtColor.RED) }.value }
        await { it[100, 100] == Color.Red }
    }

    @Test
    fun brokenFileIsAnError() {
        show { pdfResource("not a pdf".toByteArray()) }
        // Bytes that are not a PDF must end in an Error display state.
        await { state?.displayState is DisplayState.Error }
        assertIs<DisplayState.Error>(state?.displayState)
    }

    @Test
    fun ctrlWheelZoomsAroundThePointer() {
        // Two pages, each with a 10 pt black square whose centre is at (160, 160) px.
        show { pdfResource(pdf(AwtColor.WHITE, AwtColor.WHITE, black = listOf(floatArrayOf(75f, 75f, 10f, 10f)))) }
        // The square spans 150 to 169 px, so x 170 is white at zoom 1.
        await { it[160, 160] == Color.Black && it[170, 160] == Color.White }
        wheel(160f, 160f, Offset(0f, -1f), ctrl = true)
        // A 1.1 zoom around x 160 maps 150 to 149 and 170 to 171, so the pixels at 170 turn black.
        await { zoom == 110 && it[160, 160] == Color.Black && it[170, 160] == Color.Black && it[170, 170] == Color.Black }
        // Two steps down from 110 are expected to stop at 100.
        repeat(2) { wheel(160f, 160f, Offset(0f, 1f), ctrl = true) }
        await { zoom == 100 && it[170, 160] == Color.White }
    }

    @Test
    fun sideScrollStopsAtThePageEdge() {
        // Left half black: the edge is at x = 100 px at zoom 1.
        show { pdfResource(pdf(AwtColor.WHITE, black = listOf(floatArrayOf(0f, 0f, 50f, 100f)))) }
        await { it[99, 50] == Color.Black && it[100, 50] == Color.White }
        // At zoom 1 the page is as wide as the view, so sideways steps leave the edge at 100.
        repeat(5) { wheel(100f, 50f, Offset(1f, 0f)) }
        await { it[99, 50] == Color.Black && it[100, 50] == Color.White && it[199, 50] == Color.White }
        // Zooming at x 0 keeps the page's left side at 0 while the page widens to 220 px.
        wheel(0f, 50f, Offset(0f, -1f), ctrl = true)
        // At zoom 1.1 the page is 20 px wider than the view: the edge at 110 px can move to 90.
        await({ wheel(100f, 50f, Offset(1f, 0f)) }) { it[89, 50] == Color.Black && it[90, 50] == Color.White }
        repeat(5) { wheel(100f, 50f, Offset(1f, 0f)) }
        await { it[89, 50] == Color.Black && it[90, 50] == Color.White && it[199, 50] == Color.White }
    }

    @Test
    fun blurredBaseShowsAtOnceThenTheSharpViewport() {
        show { pdfResource(pdf(AwtColor.WHITE, black = listOf(floatArrayOf(0f, 0f, 50f, 100f)))) }
        await { it[99, 50] == Color.Black }
        // The expected 418 matches fifteen steps of 1.1, since 1.1^15 is about 4.177; zooming at x
        // 100 keeps the edge there.
        repeat(15) { wheel(100f, 50f, Offset(0f, -1f), ctrl = true) }
        await { zoom == 418 && it.grey(50, 90, 110) <= 1 }
        // The first frame after one more step must already show the previous image scaled up, with
        // two or more grey pixels across the edge.
        wheel(100f, 50f, Offset(0f, -1f), ctrl = true)
        val base = render()
        if (base[80, 50] != Color.Black || base[120, 50] != Color.White || base.grey(50, 90, 110) < 2) fail("no blurred base")
        await { it.grey(50, 90, 110) <= 1 }
    }

    @Test
    fun resizeFreesTheBitmapsItReplaces() {
        // Counts the bitmaps not yet freed by the code: frees by the GC's cleaner thread are left out.
        val thread = Thread.currentThread()
        // A merge with a negative value is a free; when it comes from any thread other than the
        // test's, the count is returned unchanged.
        Stats.allocated = object : ConcurrentHashMap<String, Int>() {
            override fun merge(key: String, value: Int, remap: BiFunction<in Int, in Int, out Int?>) =
                if (value < 0 && Thread.currentThread() != thread) get(key) else super.merge(key, value, remap)
        }
        Stats.enabled = true
        show { pdfResource(pdf(AwtColor.WHITE, black = listOf(floatArrayOf(0f, 0f, 50f, 100f)))) }
        // At 100 px wide a page is drawn at 1 px per pt, which puts the edge at 50.
        scene.constraints = Constraints.fixed(100, 300)
        // The base layer's page and the viewport image stay.
        await { it[49, 50] == Color.Black && it[50, 50] == Color.White && Stats.allocated["Bitmap"] == 2 }
        // Twice as wide: the old bitmaps, scaled up, blur the edge until new ones replace them and
        // are freed. Twenty frames give the viewport's debounced render time to come.
        scene.constraints = Constraints.fixed(200, 300)
        var frames = 0
        await { ++frames > 20 && it[99, 50] == Color.Black && it.grey(50, 90, 110) == 0 && Stats.allocated["Bitmap"] == 2 }
    }
}
