/*
 * Exercises CommanderFiles read, write and edit on DOCX and XLSX packages. Some documents are
 * produced by write itself; others are zips assembled here in the shape word processors and
 * spreadsheets save. DOCX text is handled as lines of paragraphs, and XLSX content as JSON arrays
 * of rows addressed by Sheet!A1:B2 ranges. Each refused write or edit is checked to leave the file
 * byte for byte as it was.
 */
package live.remoteai.tv

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommanderOfficeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The second constructor argument is a lambda that does nothing.
     */
    private val files = CommanderFiles(app) {}
    /**
     * Namespace URIs for WordprocessingML, SpreadsheetML and Office relationships, interpolated
     * into the hand-built XML parts below.
     */
    private val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    private val s = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private val r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /**
     * Later pairs with the same key overwrite earlier ones, since JSONObject.put replaces.
     */
    private fun args(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    /**
     * The package holds only the listed entries, each written as UTF-8 text under its given name.
     */
    private fun zip(name: String, vararg parts: Pair<String, String>) = File(app.filesDir, name).apply {
        ZipOutputStream(outputStream()).use { z -> parts.forEach { (n, x) -> z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()) } }
    }

    @Test fun docxWrittenReadEditedAndMiscountRefused() {
        val path = File(app.filesDir, "notes.docx").absolutePath
        // Each content line becomes one paragraph. "# Title" is kept as literal text, and & and <
        // must round-trip through XML escaping.
        assertTrue(files.write(args("path" to path, "content" to "# Title\nHello docx\nA & <b>")).startsWith("DOCX created and verified: $path"))
        // The header gives how many paragraphs were read, the 0-based start and the total. Three
        // lines give three paragraphs.
        assertEquals("[DOCX: notes.docx | Reading 3 paragraphs from paragraph 0 (total: 3 paragraphs)]\n\n# Title\nHello docx\nA & <b>",
            files.read(args("path" to path)))
        // offset 1 with length 1 returns only the second paragraph.
        assertTrue(files.read(args("path" to path, "offset" to 1, "length" to 1)).endsWith("paragraphs)]\n\nHello docx"))
        // A newline in new_string splits the replacement into two paragraphs, so the total grows
        // from 3 to 4. The reply lists the new text after its first line.
        assertEquals("Updated $path; replacements=1; verified=true\nHello\nedited",
            files.edit(args("file_path" to path, "old_string" to "Hello docx", "new_string" to "Hello\nedited")))
        assertTrue(files.read(args("path" to path)).endsWith("(total: 4 paragraphs)]\n\n# Title\nHello\nedited\nA & <b>"))
        // Snapshot taken so the three refused operations below can be shown to leave the file
        // unchanged.
        val before = File(path).readBytes()
        // U+0001 fails the readback: the document stays as it was.
        assertThrows(Exception::class.java) { files.write(args("path" to path, "content" to "\u0001")) }
        // An edit whose new text has U+0001 fails the same way and keeps the earlier bytes.
        assertThrows(Exception::class.java) { files.edit(args("file_path" to path, "old_string" to "Hello", "new_string" to "\u0001")) }
        // expected_replacements is 2 but "Hello" occurs once after the earlier edit, so nothing is
        // changed.
        val refused = assertThrows(IllegalArgumentException::class.java) {
            files.edit(args("file_path" to path, "old_string" to "Hello", "new_string" to "Bye", "expected_replacements" to 2))
        }
        assertEquals("Edit not applied. Expected 2 exact occurrences; found 1", refused.message)
        assertArrayEquals(before, File(path).readBytes())
    }

    @Test fun docxFromWordProcessorJoinsRunsAndEditKeepsTheRest() {
        // "Hello" is split over a bold run and a plain run, a w:tab sits between it and "there",
        // and a table cell holds a w:br. Paragraph and section properties surround them.
        val f = zip("report.docx", "word/document.xml" to """<w:document xmlns:w="$w"><w:body>
            <w:p><w:pPr><w:tabs><w:tab w:val="left" w:pos="720"/></w:tabs><w:jc w:val="center"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>Hel</w:t></w:r><w:r><w:t>lo</w:t><w:tab/><w:t>there</w:t></w:r></w:p>
            <w:tbl><w:tr><w:tc><w:p><w:r><w:t>cell</w:t><w:br/><w:t>two</w:t></w:r></w:p></w:tc></w:tr></w:tbl><w:sectPr/></w:body></w:document>""")
        // Runs are joined, w:tab reads as a tab and w:br as a newline. The table cell's text
        // follows as its own lines.
        assertTrue(files.read(args("path" to f.path)).endsWith("\n\nHello\tthere\ncell\ntwo"))
        // The match crosses the boundary between the two runs and is still replaced.
        files.edit(args("file_path" to f.path, "old_string" to "Hello", "new_string" to "Bye"))
        files.edit(args("file_path" to f.path, "old_string" to "two", "new_string" to "2"))
        assertTrue(files.read(args("path" to f.path)).endsWith("\n\nBye\tthere\ncell\n2"))
        val before = f.readBytes()
        // "l\n2" would cross the w:br between "cell" and "2", so the edit is refused and the bytes
        // stay the same.
        val e = assertThrows(IllegalArgumentException::class.java) { files.edit(args("file_path" to f.path, "old_string" to "l\n2", "new_string" to "x")) }
        assertTrue(e.message!!.contains("spans a line break"))
        assertArrayEquals(before, f.readBytes())
        val xml = ZipFile(f).use { z -> z.getInputStream(z.getEntry("word/document.xml")).readBytes().decodeToString() }
        // The formatting, tab, table and section elements all survive the two edits.
        for (kept in listOf("<w:jc w:val=\"center\"/>", "<w:b/>", "<w:tab/>", "<w:tbl>", "<w:sectPr/>")) assertTrue(kept, xml.contains(kept))
    }

    @Test fun xlsxWrittenReadByRangeEditedAndRefusedEditsLeaveItUnchanged() {
        val path = File(app.filesDir, "stock.xlsx").absolutePath
        // Rows are JSON arrays. Strings, integers, decimals and booleans are all written to
        // Sheet1.
        assertTrue(files.write(args("path" to path, "content" to """[["Name","Qty","Ok"],["Apple",3,true],["Pear",2.5,false]]"""))
            .startsWith("XLSX created and verified: $path"))
        // A2:B3 selects rows 2 and 3 of columns A and B. 3 reads back as an integer and 2.5 as a
        // decimal.
        assertEquals("[XLSX: stock.xlsx | sheets: Sheet1]\n\n## Sheet1!A2:B3\n[\"Apple\",3]\n[\"Pear\",2.5]\n",
            files.read(args("path" to path, "range" to "Sheet1!A2:B3")))
        // A one-cell range takes a 1 x 1 array. content here is a JSONArray rather than a string.
        assertEquals("Updated $path; range=Sheet1!B2:B2; cells=1; verified=true",
            files.edit(args("file_path" to path, "range" to "Sheet1!B2:B2", "content" to JSONArray("[[9]]"))))
        assertTrue(files.read(args("path" to path)).endsWith("## Sheet1!A1:C3\n[\"Name\",\"Qty\",\"Ok\"]\n[\"Apple\",9,true]\n[\"Pear\",2.5,false]\n"))
        val before = File(path).readBytes()
        // [[1]] is 1 x 1 against a 1 x 2 range, "Other" names no sheet, and "1A" puts the row
        // before the column.
        for ((range, message) in listOf(
            "Sheet1!A1:B1" to "Edit not applied. Range Sheet1!A1:B1 is 1 x 2 cells; content must have 1 rows of 2 cells",
            "Other!A1" to "Unknown sheet: Other",
            "Sheet1!1A" to "Malformed range: Sheet1!1A; expected such as Sheet1!A1:B3",
        )) {
            val e = assertThrows(IllegalArgumentException::class.java) { files.edit(args("file_path" to path, "range" to range, "content" to "[[1]]")) }
            assertEquals(message, e.message)
        }
        // The cell text holds U+0001 and the range has no sheet name. Any exception type is
        // accepted, but the bytes must not change.
        assertThrows(Exception::class.java) { files.edit(args("file_path" to path, "range" to "A1", "content" to "[[\"\\u0001\"]]")) }
        assertArrayEquals(before, File(path).readBytes())
        val notRows = File(app.filesDir, "bad.xlsx")
        // An object instead of rows is refused before anything is created, so bad.xlsx never
        // appears.
        val e = assertThrows(IllegalArgumentException::class.java) { files.write(args("path" to notRows.path, "content" to "{\"Qty\":3}")) }
        assertTrue(e.message!!.startsWith("Spreadsheet content must be a JSON array of rows, each an array of cells"))
        assertFalse(notRows.exists())
    }

    @Test fun workbookWithSharedStringsReadsAndEdits() {
        // The sheet is reached through the workbook relationship rId3 to worksheets/data.xml.
        // Shared string 0 is "Tea"; string 1 is made of the rich runs "Cof" and "fee" plus a
        // phonetic rPh part.
        val f = zip("saved.xlsx",
            "xl/workbook.xml" to """<workbook xmlns="$s" xmlns:r="$r"><sheets><sheet name="Prices" sheetId="1" r:id="rId3"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">
                <Relationship Id="rId3" Type="$r/worksheet" Target="worksheets/data.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst xmlns="$s"><si><t>Tea</t></si><si><r><rPr><b/></rPr><t>Cof</t></r><r><t>fee</t></r><rPh><t>kohi</t></rPh></si></sst>""",
            "xl/worksheets/data.xml" to """<worksheet xmlns="$s"><sheetData><row r="2"><c r="B2" t="s"><v>1</v></c><c r="C2" s="1"><f>1+1</f><v>2</v></c></row>
                <row><c/><c t="s"><v>0</v></c></row></sheetData></worksheet>""")
        // B2 is shared string 1, "Coffee", with the rPh text left out. C2 reads its cached formula
        // value 2. The second row has no r, so it follows as row 3, and its cells fill A3 (empty)
        // and B3 (shared string 0, "Tea"). C3 has no cell and reads null, and the range spans only
        // B2:C3.
        assertEquals("[XLSX: saved.xlsx | sheets: Prices]\n\n## Prices!B2:C3\n[\"Coffee\",2]\n[\"Tea\",null]\n", files.read(args("path" to f.path)))
        // C3 has no c element yet, and the edit creates it.
        files.edit(args("file_path" to f.path, "range" to "Prices!C3", "content" to "[[\"hot\"]]"))
        assertTrue(files.read(args("path" to f.path)).endsWith("## Prices!B2:C3\n[\"Coffee\",2]\n[\"Tea\",\"hot\"]\n"))
    }
}
