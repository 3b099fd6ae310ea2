/*
 * Desktop entry point: one window shows a status line with the zoom percent and display state,
 * above a PdfView of the PDF whose path is the first argument.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.elnofen.pdfmp.compose.PdfView
import com.elnofen.pdfmp.compose.source.pdfResource
import com.elnofen.pdfmp.compose.state.rememberPdfState
import com.elnofen.pdfmp.compose.state.zoomPercents
import kotlinx.io.files.Path

/**
 * Opens a window on the PDF file given as the argument.
 */
fun main(args: Array<String>) = application {
    // The first argument is both the window title and the file path, so the program needs at least
    // one argument.
    Window(onCloseRequest = ::exitApplication, title = args[0]) {
        val state = rememberPdfState(pdfResource(Path(args[0])), pageSpacing = 8.dp)
        Column {
            BasicText("${state.zoomPercents().value}% ${state.displayState}")
            PdfView(state, Modifier.fillMaxSize())
        }
    }
}
