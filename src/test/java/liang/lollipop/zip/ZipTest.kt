/*
 * Exercises ZipStringUtil's string packing and ZipUtil's gzip and tar helpers on files in a
 * temporary folder. Each file helper takes a source, a target and a callback, and the run helper
 * collects the state each callback reports, so the tests compare lists of states. The tests cover
 * round trips, directory trees, and output that is complete by the time the callback fires. They
 * also cover the error states for a missing source, a directory source, an unwritable target and
 * malformed or escaping archives.
 */
package liang.lollipop.zip

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import liang.lollipop.zip.ZipUtil.State
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Mixed scripts and an emoji check that multi-byte and surrogate-pair characters survive the
     * round trip, and repeating the text makes the input long.
     */
    private val text = "Punch 打卡 ✓ 🍭 ".repeat(40)

    /**
     * Passes call a callback that appends each reported state and returns the list, so a single
     * element means the callback fired exactly once.
     */
    private fun run(call: (File, File, (ZipUtil.ZipInfo) -> Unit) -> Unit, src: File, target: File) =
            ArrayList<State>().also { r -> call(src, target) { r += it.state } }

    @Test(timeout = 20_000)
    fun stringsRoundTripAndShortOnesPassThrough() {
        for (s in listOf(text, "abc", "\u00e9t\u00e9")) {
            val packed = ZipStringUtil.zipString(s)
            assertFalse(packed == s)
            assertEquals(s, ZipStringUtil.unzipString(packed))
        }
        // Three-character strings such as "abc" are packed, while "", "ab" and "é" come back
        // unchanged. unzipString likewise returns the short input "ab" as it is.
        assertEquals(listOf("", "ab", "é"), listOf("", "ab", "é").map { ZipStringUtil.zipString(it) })
        assertEquals("ab", ZipStringUtil.unzipString("ab"))
        // A newline appended to packed text must make unzipString throw IOException rather than
        // return text.
        assertThrows(IOException::class.java) { ZipStringUtil.unzipString(ZipStringUtil.zipString(text) + "\n") }
    }

    @Test
    fun gzipAndTarRoundTrip() {
        val src = tmp.newFile("note.txt").apply { writeText(text) }
        // Targets that do not exist yet are created, with their folders.
        val gz = File(tmp.root, "gz/note.gz")
        val back = File(tmp.root, "back.txt")
        assertEquals(listOf(State.Success), run(ZipUtil::zipFile, src, gz))
        assertEquals(listOf(State.Success), run(ZipUtil::unzipFile, gz, back))
        assertEquals(text, back.readText())
        // The .gz must also decode with a standard gzip reader; true lets that reader accept
        // concatenated members.
        assertEquals(text, GzipCompressorInputStream(gz.inputStream(), true).reader().readText())
        val tar = File(tmp.root, "note.tar")
        val out = tmp.newFolder("out")
        assertEquals(listOf(State.Success), run(ZipUtil::tarFile, src, tar))
        assertEquals(listOf(State.Success), run(ZipUtil::untarFile, tar, out))
        val files = out.walk().filter { it.isFile }.toList()
        // A single-file tar unpacks to just the file's own name under out.
        assertEquals(listOf("note.txt"), files.map { it.relativeTo(out).path })
        assertEquals(text, files[0].readText())
    }

    @Test
    fun outputIsCompleteWhenSuccessIsReported() {
        val src = tmp.newFile("note.txt").apply { writeText(text) }
        val (gz, back, tar) = listOf("note.gz", "back.txt", "note.tar").map { tmp.newFile(it) }
        val seen = ArrayList<Long>()
        // Each callback reads the target's length at the moment it fires. Matching the final
        // lengths shows all bytes were written before success was reported.
        ZipUtil.zipFile(src, gz) { seen += gz.length() }
        ZipUtil.unzipFile(gz, back) { seen += back.length() }
        ZipUtil.tarFile(src, tar) { seen += tar.length() }
        assertEquals(listOf(gz.length(), back.length(), tar.length()), seen)
    }

    @Test
    fun directoriesTarAndUntar() {
        // newFolder("d", "sub") creates d/sub, so its parent is the folder d.
        val dir = tmp.newFolder("d", "sub").parentFile
        File(dir, "a.txt").writeText("a")
        File(dir, "sub/b.txt").writeText("b")
        val (tar, dirs) = listOf("d.tar", "dirs.tar").map { tmp.newFile(it) }
        val out = tmp.newFolder("out")
        assertEquals(listOf(State.Success), run(ZipUtil::tarFile, dir, tar))
        assertEquals(listOf(State.Success), run(ZipUtil::untarFile, tar, out))
        val files = out.walk().filter { it.isFile }.map { it.relativeTo(out).path to it.readText() }
        // Entry paths keep the tarred folder's own name, so they unpack under out/d.
        assertEquals(setOf("d/a.txt" to "a", "d/sub/b.txt" to "b"), files.toSet())
        // An archive made elsewhere lists its folders as entries of their own.
        TarArchiveOutputStream(FileOutputStream(dirs)).use { t ->
            t.putArchiveEntry(TarArchiveEntry("e/"))
            t.closeArchiveEntry()
            t.putArchiveEntry(TarArchiveEntry("e/c.txt").apply { size = 1 })
            t.write("c".toByteArray())
            t.closeArchiveEntry()
        }
        // This second untar into the same out must succeed alongside the files already there.
        assertEquals(listOf(State.Success), run(ZipUtil::untarFile, dirs, out))
        assertEquals("c", File(out, "e/c.txt").readText())
    }

    @Test
    fun errorStates() {
        val src = tmp.newFile("a.txt").apply { writeText(text) }
        val target = tmp.newFile("a.gz")
        val calls = listOf(ZipUtil::zipFile, ZipUtil::unzipFile, ZipUtil::tarFile, ZipUtil::untarFile)
        // Each of the four helpers must report exactly one state for each failure case.
        for (call in calls) {
            assertEquals(listOf(State.SrcNotExists), run(call, File(tmp.root, "none"), target))
            // tarFile packs a directory (directoriesTarAndUntar).
            if (call != ZipUtil::tarFile) assertEquals(listOf(State.SrcIsDirectory), run(call, tmp.root, target))
            // Unwritable even for root: a path below a regular file.
            assertEquals(listOf(State.TargetCantWrite), run(call, src, File(src, "x")))
        }
        // A plain text file is not gzip data, so unzipFile reports Error.
        assertEquals(listOf(State.Error), run(ZipUtil::unzipFile, src, target))
        val evil = tmp.newFile("evil.tar")
        TarArchiveOutputStream(FileOutputStream(evil)).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("../evil.txt").apply { size = 4 })
            tar.write("evil".toByteArray())
            tar.closeArchiveEntry()
        }
        val out = tmp.newFolder("box", "out")
        // The entry "../evil.txt" would land in box, beside out. untarFile must report Error and
        // leave nothing written there.
        assertEquals(listOf(State.Error), run(ZipUtil::untarFile, evil, out))
        assertFalse(File(out.parentFile, "evil.txt").exists())
    }
}
