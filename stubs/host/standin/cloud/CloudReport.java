// Part of the cloud stand-in (tests and the start command): the report service. It takes the
// multipart form the app posts (type, lang, date and the .hok of the chosen data) and answers
// with a .hok that holds one "pdf" record: a plain PDF listing the items it was sent, which the
// app imports into its report list.
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class CloudReport {
    private CloudReport() {
    }

    /** The parts of a multipart/form-data body, by field name. */
    static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = contentType == null || !contentType.contains("boundary=") ? null
                : contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        if (boundary == null)
            return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split)
                continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The report: a .hok with a "pdf" record and its report.pdf. */
    static byte[] create(Map<String, byte[]> form) throws IOException {
        byte[] hok = form.get("hok");
        if (hok == null)
            throw new IllegalArgumentException("no hok part");
        Map<String, byte[]> entries = CloudApi.unzip(hok);
        String date = form.containsKey("date") ? new String(form.get("date"), StandardCharsets.UTF_8)
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Map<?, ?> file = entries.containsKey("report.json")
                ? (Map<?, ?>) Json.parse(new String(entries.get("report.json"), StandardCharsets.UTF_8)) : Map.of();
        // The app writes the header under "report" (AppUtil.setReportHeaderMap).
        Map<?, ?> report = file.get("report") instanceof Map ? (Map<?, ?>) file.get("report") : Map.of();
        String title = CloudApi.str(report.get("title")).isEmpty() ? "Report" : CloudApi.str(report.get("title"));

        List<String> lines = new ArrayList<>();
        lines.add(title);
        for (String key : new String[]{"sub_title", "destination", "creator"})
            if (!CloudApi.str(report.get(key)).isEmpty())
                lines.add(CloudApi.str(report.get(key)));
        lines.add("Created " + date + ", language " + (form.containsKey("lang")
                ? new String(form.get("lang"), StandardCharsets.UTF_8) : "-"));
        List<Map<String, Object>> items = CloudApi.headers(entries);
        lines.add(items.size() + " item(s):");
        Set<Object> models = new LinkedHashSet<>(), serials = new LinkedHashSet<>(), instruments = new LinkedHashSet<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            lines.add((i + 1) + ". " + CloudApi.str(item.get("date")) + "  " + CloudApi.str(item.get("type")) + "  "
                    + CloudApi.str(item.get("title")) + "  " + String.join(" ", strings(item.get("instrument"))));
            models.addAll(strings(item.get("model")));
            serials.addAll(strings(item.get("serial")));
            instruments.addAll(strings(item.get("instrument")));
        }

        String folder = UUID.randomUUID().toString();
        Map<String, Object> header = CloudApi.map("type", "pdf", "date", date, "title", title, "comment", "",
                "folder", folder, "group_path", "", "gps", new ArrayList<>(), "additional", new ArrayList<>(),
                "tag", new ArrayList<>(), "model", new ArrayList<>(models), "serial", new ArrayList<>(serials),
                "instrument", new ArrayList<>(instruments), "co_folders", new ArrayList<>());
        Map<String, byte[]> out = new LinkedHashMap<>();
        out.put("header.json", Json.write(List.of(header)).getBytes(StandardCharsets.UTF_8));
        out.put(folder + "/report.pdf", pdf(lines));
        return CloudApi.zip(out);
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        for (Object o : CloudApi.list(list))
            if (!CloudApi.str(o).isEmpty())
                out.add(CloudApi.str(o));
        return out;
    }

    /** A PDF of A4 pages with the lines in Helvetica (Latin-1; other characters as "?"), 50 lines a page. */
    static byte[] pdf(List<String> lines) {
        int pages = Math.max(1, (lines.size() + 49) / 50);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String line : lines.subList(i * 50, Math.min(lines.size(), i * 50 + 50))) {
                text.append('(');
                for (char c : line.toCharArray())
                    text.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 32 || c > 126 && c < 160 || c > 255 ? "?" : String.valueOf(c));
                text.append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
