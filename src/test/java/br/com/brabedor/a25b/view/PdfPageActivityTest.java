/*
 * Tests which file the PDF screen gives its viewer, with the start's PDF engine shadow counting
 * pages. open() stores the pdf flag and reloads the configuration. It writes into the configured
 * local repository a two-page P.PDF, a one-page A.pdf and a small PNG, then opens the screen and
 * returns its viewer. The page count or child count of that viewer shows which file, if any, was
 * given.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.start.Start;

import com.rajat.pdfviewer.PdfRendererView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The device's PDF engine is played as in the start (Start.PdfEngine): it reads page counts, draws nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PdfEngine.class)
public class PdfPageActivityTest {

    private static PdfRendererView open(boolean pdf) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is committed before the configuration is reloaded below, so the screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pdf", pdf).commit();
        File midias = new File(PlayerConfiguration.getInstance(app, true).getLocalFilesRepository());
        midias.mkdirs();
        // Told apart by their page counts; "P" is also a letter of the extension.
        String page = "0 obj << /Type /Page /MediaBox [0 0 612 792] >> endobj\n";
        // Two page objects, so the viewer counts 2; A.pdf below has one.
        Files.writeString(new File(midias, "P.PDF").toPath(), "%PDF-1.4\n1 " + page + "2 " + page);
        Files.writeString(new File(midias, "A.pdf").toPath(), "%PDF-1.4\n1 " + page);
        // The last name in order, but no PDF, so it must be skipped.
        Files.write(new File(midias, "z.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return Robolectric.buildActivity(PdfPageActivity.class).setup().get().findViewById(R.id.pdfView);
    }

    @Test
    public void theViewerIsGivenTheLastPdfInNameOrderWhateverTheCaseOfItsExtension() throws Exception {
        // A count of 2 means P.PDF was chosen over A.pdf, despite its upper-case extension.
        assertEquals(2, open(true).getTotalPageCount());
    }

    @Test
    public void withPdfOffNoFileIsGivenToTheViewer() throws Exception {
        // The viewer has no children when no file was given to it.
        assertEquals(0, open(false).getChildCount());
    }
}
