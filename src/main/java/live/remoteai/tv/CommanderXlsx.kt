package live.remoteai.tv

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

/** Spreadsheets as rows of values: numbers, booleans and text. */
object CommanderXlsx {
    private const val S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val PR = "http://schemas.openxmlformats.org/package/2006/relationships"
    private const val ROWS = "Spreadsheet content must be a JSON array of rows, each an array of cells, such as [[\"Name\",\"Qty\"],[\"Apple\",3]]"

    private class Sheet(val name: String, val part: String)
    private class Block(val sheet: Sheet, val top: Int, val left: Int, val bottom: Int, val right: Int) {
        override fun toString() = "${sheet.name}!${ref(top, left)}:${ref(bottom, right)}"
    }

    private fun column(index: Int): String = (if (index >= 26) column(index / 26 - 1) else "") + ('A' + index % 26)
    private fun ref(row: Int, col: Int) = column(col) + (row + 1)

    /** Zero-based row and column of a reference such as B2. */
    private fun cell(ref: String): Pair<Int, Int>? = Regex("([A-Z]+)([1-9][0-9]*)").matchEntire(ref.replace("$", "").uppercase())?.let { m ->
        m.groupValues[2].toInt() - 1 to m.groupValues[1].fold(0) { n, ch -> n * 26 + (ch - 'A' + 1) } - 1
    }

    private fun sheets(parts: Map<String, ByteArray>): List<Sheet> {
        val rels = parseXml(parts["xl/_rels/workbook.xml.rels"] ?: error("Not an XLSX: workbook relationships missing"))
            .elements(PR, "Relationship").associate { it.getAttribute("Id") to it.getAttribute("Target") }
        return parseXml(parts["xl/workbook.xml"] ?: error("Not an XLSX: xl/workbook.xml missing")).elements(S, "sheet").map {
            val target = rels.getValue(it.getAttributeNS(R, "id"))
            Sheet(it.getAttribute("name"), if (target.startsWith("/")) target.substring(1) else "xl/$target")
        }
    }

    private fun block(range: String, sheets: List<Sheet>): Block {
        val name = if ('!' in range) range.substringBeforeLast('!').removeSurrounding("'") else null
        val sheet = if (name == null) sheets.first() else requireNotNull(sheets.firstOrNull { it.name == name }) { "Unknown sheet: $name" }
        val corners = range.substringAfterLast('!').split(':').map(::cell)
        require(corners.size in 1..2 && corners.all { it != null }) { "Malformed range: $range; expected such as Sheet1!A1:B3" }
        val (a, b) = corners.first()!! to corners.last()!!
        return Block(sheet, minOf(a.first, b.first), minOf(a.second, b.second), maxOf(a.first, b.first), maxOf(a.second, b.second))
    }

    // Text of a plain or rich string, leaving out phonetic runs.
    private fun text(e: Element) = e.elements(S, "t").filter { it.parentNode.localName != "rPh" }.joinToString("") { it.textContent }

    private fun shared(parts: Map<String, ByteArray>) = parts["xl/sharedStrings.xml"]?.let { parseXml(it).elements(S, "si").map(::text) }.orEmpty()

    private fun cells(doc: Document, strings: List<String>): MutableMap<Pair<Int, Int>, Any> {
        val out = HashMap<Pair<Int, Int>, Any>()
        var row = -1
        // Rows and cells without an r attribute follow the previous one; the positions are written into doc for an edit.
        doc.elements(S, "row").forEach { r ->
            row = r.getAttribute("r").toIntOrNull()?.minus(1) ?: (row + 1)
            r.setAttribute("r", "${row + 1}")
            var col = -1
            r.elements(S, "c").forEach { c ->
                col = cell(c.getAttribute("r"))?.second ?: (col + 1)
                c.setAttribute("r", ref(row, col))
                val v = c.elements(S, "v").firstOrNull()?.textContent
                val value: Any? = when (c.getAttribute("t")) {
                    "s" -> v?.let { strings[it.trim().toInt()] }
                    "inlineStr" -> text(c)
                    "b" -> v?.let { it.trim() == "1" }
                    "str", "e", "d" -> v
                    else -> v?.trim()?.let { it.toLongOrNull() ?: it.toDouble() }
                }
                if (value != null) out[row to col] = value
            }
        }
        return out
    }

    private fun rows(content: Any?): List<List<Any?>> {
        val array = content as? JSONArray ?: (content as? String)?.let { runCatching { JSONArray(it) }.getOrNull() }
        require(array != null) { ROWS }
        return List(array.length()) { r ->
            val row = array.opt(r); require(row is JSONArray) { ROWS }
            List(row.length()) { c ->
                when (val v = row.opt(c)) { null, JSONObject.NULL -> null; is Boolean -> v; is Int, is Long -> (v as Number).toLong(); is Number -> v.toDouble(); else -> v.toString() }
            }
        }
    }

    private fun place(cells: MutableMap<Pair<Int, Int>, Any>, top: Int, left: Int, values: List<List<Any?>>) = cells.apply {
        values.forEachIndexed { r, row -> row.forEachIndexed { c, v -> if (v == null) remove(top + r to left + c) else put(top + r to left + c, v) } }
    }

    // Finds the child with this index, or inserts one in order.
    private fun slot(parent: Element, name: String, index: Int, key: (Element) -> Int): Element {
        val siblings = parent.elements(S, name).filter { it.parentNode === parent }
        siblings.firstOrNull { key(it) == index }?.let { return it }
        val made = parent.ownerDocument.createElementNS(S, parent.prefix?.let { "$it:$name" } ?: name)
        return parent.insertBefore(made, siblings.firstOrNull { key(it) > index }) as Element
    }

    /** Puts values into the sheet from top-left, keeping each cell's style; null clears a cell. */
    private fun put(doc: Document, top: Int, left: Int, values: List<List<Any?>>) {
        val data = doc.elements(S, "sheetData").first()
        values.forEachIndexed { dr, row -> row.forEachIndexed { dc, v ->
            val r = top + dr; val ref = ref(r, left + dc)
            val rowElement = slot(data, "row", r) { it.getAttribute("r").toInt() - 1 }.apply { setAttribute("r", "${r + 1}") }
            val c = slot(rowElement, "c", left + dc) { cell(it.getAttribute("r"))!!.second }.apply { setAttribute("r", ref) }
            while (c.hasChildNodes()) c.removeChild(c.firstChild)
            c.removeAttribute("t")
            fun child(parent: Element, name: String) =
                parent.appendChild(doc.createElementNS(S, c.prefix?.let { "$it:$name" } ?: name)) as Element
            when (v) {
                null -> rowElement.removeChild(c)
                is Boolean -> { c.setAttribute("t", "b"); child(c, "v").textContent = if (v) "1" else "0" }
                is Number -> child(c, "v").textContent = v.toString()
                else -> { c.setAttribute("t", "inlineStr"); child(child(c, "is"), "t").textContent = v.toString() }
            }
        } }
    }

    fun read(file: File, args: JSONObject): String {
        val parts = readParts(file); val sheets = sheets(parts); val strings = shared(parts)
        val only = args.optString("range").takeIf { it.isNotBlank() }?.let { block(it, sheets) }
        return buildString {
            append("[XLSX: ${file.name} | sheets: ${sheets.joinToString(", ") { it.name }}]\n")
            for (sheet in if (only != null) listOf(only.sheet) else sheets) {
                val cells = cells(parseXml(parts[sheet.part] ?: error("Sheet part missing: ${sheet.part}")), strings)
                val b = only ?: if (cells.isEmpty()) { append("\n## ${sheet.name} (empty)\n"); continue }
                    else Block(sheet, cells.keys.minOf { it.first }, cells.keys.minOf { it.second }, cells.keys.maxOf { it.first }, cells.keys.maxOf { it.second })
                append("\n## $b\n")
                for (r in b.top..b.bottom) append(JSONArray((b.left..b.right).map { cells[r to it] ?: JSONObject.NULL })).append('\n')
            }
        }
    }

    fun write(file: File, content: String) {
        val values = rows(content)
        val doc = parseXml("<worksheet xmlns=\"$S\"><sheetData/></worksheet>".toByteArray())
        put(doc, 0, 0, values)
        val sheet = "xl/worksheets/sheet1.xml"
        writeParts(file, packageParts("xl/workbook.xml", mapOf(
            "xl/workbook.xml" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            sheet to "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
        )) + linkedMapOf(
            "xl/workbook.xml" to ("$XML_HEAD<workbook xmlns=\"$S\" xmlns:r=\"$R\"><sheets>" +
                "<sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>").toByteArray(),
            "xl/_rels/workbook.xml.rels" to ("$XML_HEAD<Relationships xmlns=\"$PR\"><Relationship Id=\"rId1\" " +
                "Type=\"$R/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>").toByteArray(),
            sheet to xmlBytes(doc),
        ))
        check(cells(parseXml(readParts(file).getValue(sheet)), emptyList()) == place(HashMap(), 0, 0, values)) { "XLSX readback differs" }
    }

    /** Edits [file]'s cells into [out], verified there. */
    fun edit(file: File, args: JSONObject, out: File): String {
        val range = args.optString("range")
        require(range.isNotBlank()) { "range is required, such as Sheet1!A1:B3" }
        val values = rows(args.opt("content"))
        val parts = readParts(file); val b = block(range, sheets(parts))
        val height = b.bottom - b.top + 1; val width = b.right - b.left + 1
        require(values.size == height && values.all { it.size == width }) {
            "Edit not applied. Range $b is $height x $width cells; content must have $height rows of $width cells"
        }
        val doc = parseXml(parts[b.sheet.part] ?: error("Sheet part missing: ${b.sheet.part}"))
        val strings = shared(parts)
        val expected = place(cells(doc, strings), b.top, b.left, values)
        put(doc, b.top, b.left, values)
        parts[b.sheet.part] = xmlBytes(doc)
        writeParts(out, parts)
        check(cells(parseXml(readParts(out).getValue(b.sheet.part)), strings) == expected) { "Edit readback differs" }
        return "Updated ${file.absolutePath}; range=$b; cells=${height * width}; verified=true"
    }
}
