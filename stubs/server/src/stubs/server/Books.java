// Stand-in for the app's backend (not the real service): its book catalogue and book content, read
// from data/books.json, and plain stand-ins for its language services (scoring a child's answer,
// answering a child's question from the book text) and for the TalsaTec follow-read scorer.
package stubs.server;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves a catalogue and book details built once from the data file: the constructor walks each
 * book's pages, contexts and questions, derives an object key for every picture and clip, has the
 * media store make placeholder objects for those keys, and packs the keys of each book that has
 * pages into a tar. A child's answer is scored by word overlap with the stored answer list, and a
 * child's question is answered with the stored sentence that shares the most words with it. The
 * follow-read score comes only from the recording's byte length and the word count, and the sound
 * itself is never read.
 */
final class Books {
    static final String OSS_URL = "http://127.0.0.1:5000";
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
        "what", "who", "where", "when", "why", "how", "which", "is", "are", "was", "do", "does", "did", "the", "a", "an",
        "to", "of", "it", "in", "on", "and", "or", "you", "i", "he", "she", "they", "his", "her", "can", "this", "that", "with"));

    final Map<String, Object> data;
    /** book id to the catalogue entry (the data file's book object). */
    final Map<Integer, Map<String, Object>> books = new LinkedHashMap<>();
    /** book id to the getbookdetail reply (books that are ready). */
    private final Map<Integer, Map<String, Object>> details = new LinkedHashMap<>();
    /** question id to its question object in a detail. */
    private final Map<String, Map<String, Object>> questions = new LinkedHashMap<>();
    private final Media media;

    Books(Map<String, Object> data, Media media) {
        this.data = data;
        this.media = media;
        for (Map<String, Object> b : Json.list(data, "books")) {
            int id = Json.num(b, "book_id", 0);
            books.put(id, b);
            List<String> keys = new ArrayList<>();
            Map<String, Object> d = brief(b);
            for (String k : new String[] {"cover", "cover_small", "cover_small2"}) keys.add(media.make((String) d.get(k)));
            if (Json.list(b, "pages").isEmpty()) continue;
            String base = "book/" + id + "/";
            d.remove("ready_flag");
            d.put("error_code", 0);
            d.put("book_id", String.valueOf(id));
            d.put("book_summary_audio", add(keys, base + "summary.wav"));
            d.put("resource", base + "resource_" + id + ".tar");
            for (String k : new String[] {"create_time", "page_quiz", "all_quiz"}) d.put(k, Json.str(b, k));
            List<Object> pages = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            int p = 0;
            for (Map<String, Object> pg : Json.list(b, "pages")) {
                p++;
                String pre = base + "p" + p;
                @SuppressWarnings("unchecked") List<String> text = (List<String>) pg.get("text");
                all.append(all.length() > 0 ? " " : "").append(String.join(" ", text));
                Map<String, Object> page = Json.of("page", p, "page_text", String.join(" ", text), "page_text_arr", text,
                    "page_text_audio_arr", clips(keys, pre + "_s", text.size()));
                if (pg.containsKey("cn")) {
                    page.put("page_text_cn_arr", pg.get("cn"));
                    page.put("page_text_cn_audio_arr", clips(keys, pre + "_cn", ((List<?>) pg.get("cn")).size()));
                }
                page.put("page_pic", add(keys, pre + ".png"));
                List<Object> contexts = new ArrayList<>();
                int c = 0;
                for (Map<String, Object> cx : Json.list(pg, "contexts")) {
                    c++;
                    String cp = pre + "_c" + c;
                    List<Object> qas = new ArrayList<>();
                    int q = 0;
                    for (Map<String, Object> qa : Json.list(cx, "qas")) {
                        q++;
                        String qid = "b" + id + "p" + p + "c" + c + "q" + q;
                        Map<String, Object> o = Json.of("id", qid, "q_no", q, "question", qa.get("q"),
                            "question_audio", add(keys, cp + "_q" + q + ".wav"), "tips_pic", add(keys, cp + "_q" + q + ".png"),
                            "tips_text", qa.get("tips"), "keyword", qa.get("keyword"), "relation", qa.get("relation"),
                            "answer_list", qa.get("a"), "answer_audio_list", clips(keys, cp + "_q" + q + "_a", ((List<?>) qa.get("a")).size()));
                        questions.put(qid, o);
                        qas.add(o);
                    }
                    String tips = Json.str(cx, "tips");
                    contexts.add(Json.of("context", cx.get("context"), "order", c, "context_tips", tips,
                        "context_tips_audio", clips(keys, cp + "_t", tips.split("#").length), "qas", qas));
                }
                page.put("contexts", contexts);
                pages.add(page);
            }
            // the last element of "pages" is the whole-book chat content
            String tips = Json.str(b, "chat_tips");
            pages.add(Json.of("page", p + 1, "page_text", all.toString(), "page_pic", d.get("cover"),
                "contexts", List.of(Json.of("context", all.toString(), "order", 1, "context_tips", tips,
                    "context_tips_audio", clips(keys, base + "chat_t", tips.split("#").length), "qas", List.of()))));
            d.put("pages", pages);
            details.put(id, d);
            long mtime = LocalDateTime.parse(Json.str(b, "create_time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .toEpochSecond(ZoneOffset.ofHours(8));
            media.objects.put((String) d.get("resource"), media.tar(keys, mtime));
        }
        for (Map<String, Object> r : Json.list(data, "responses")) media.make(Json.str(r, "audio"));
    }

    private String add(List<String> keys, String key) {
        if (!keys.contains(key)) keys.add(media.make(key));
        return key;
    }

    private List<Object> clips(List<String> keys, String prefix, int n) {
        List<Object> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) l.add(add(keys, prefix + i + ".wav"));
        return l;
    }

    /** A book-list entry. */
    Map<String, Object> brief(Map<String, Object> b) {
        String base = "book/" + Json.str(b, "book_id") + "/";
        Map<String, Object> m = Json.of("book_id", Json.num(b, "book_id", 0), "ready_flag", Json.num(b, "ready_flag", 1));
        for (String k : new String[] {"book_name", "book_summary_text", "press"}) m.put(k, Json.str(b, k));
        m.put("cover", base + "cover.png");
        m.put("cover_small", base + "cover_small.png");
        m.put("cover_small2", base + "cover_small2.png");
        for (String k : new String[] {"is_vip", "book_series", "age_level"}) m.put(k, Json.num(b, k, 0));
        return m;
    }

    List<Object> list(Iterable<Integer> ids) {
        List<Object> l = new ArrayList<>();
        for (Integer id : ids) if (books.containsKey(id)) l.add(brief(books.get(id)));
        return l;
    }

    List<Object> query(String keyword) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        List<Integer> ids = new ArrayList<>();
        if (!k.isEmpty()) {
            for (Map.Entry<Integer, Map<String, Object>> e : books.entrySet()) {
                String t = (Json.str(e.getValue(), "book_name") + "\n" + Json.str(e.getValue(), "book_summary_text")).toLowerCase(Locale.ROOT);
                if (t.contains(k)) ids.add(e.getKey());
            }
        }
        return list(ids);
    }

    List<Object> below(int series, int age) {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : books.entrySet()) {
            if (Json.num(e.getValue(), "book_series", 0) == series && Json.num(e.getValue(), "age_level", 0) == age) ids.add(e.getKey());
        }
        return list(ids);
    }

    Map<String, Object> detail(int id) {
        return details.get(id);
    }

    boolean isVip(int id) {
        return books.containsKey(id) && Json.num(books.get(id), "is_vip", 0) == 1;
    }

    static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^a-z0-9']+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    /** The words of a text without question and function words (all of them if nothing else is left). */
    private static Set<String> content(String text) {
        Set<String> all = new HashSet<>(words(text)), rest = new HashSet<>(all);
        rest.removeAll(STOP);
        return rest.isEmpty() ? all : rest;
    }

    /** uploadanswer: the child's answer against the question's answer list (word overlap, 0-100). */
    Map<String, Object> scoreAnswer(Map<String, Object> q) {
        Map<String, Object> question = questions.get(Json.str(q, "question_id"));
        if (question == null) return Json.of("error_code", 1, "message", "unknown question");
        Set<String> said = content(Json.str(q, "answer"));
        @SuppressWarnings("unchecked") List<String> answers = (List<String>) question.get("answer_list");
        @SuppressWarnings("unchecked") List<String> audios = (List<String>) question.get("answer_audio_list");
        int best = 0, score = 0;
        for (int i = 0; i < answers.size(); i++) {
            Set<String> a = content(answers.get(i));
            int common = 0;
            for (String w : a) if (said.contains(w)) common++;
            int s = a.isEmpty() ? 0 : Math.round(200f * common / (a.size() + said.size()));
            if (s > score) { score = s; best = i; }
        }
        String keyword = Json.str(question, "keyword").toLowerCase(Locale.ROOT);
        if (!keyword.isEmpty() && said.contains(keyword)) score = Math.max(score, 70);
        Map<String, Object> band = null;
        for (Map<String, Object> r : Json.list(data, "responses")) {
            if (score >= Json.num(r, "min", 0) && (band == null || Json.num(r, "min", 0) > Json.num(band, "min", 0))) band = r;
        }
        return Json.of("error_code", 0, "score", score, "correct", score >= 60 ? 1 : 0, "question_id", question.get("id"),
            "response", band.get("text"), "response_audio", band.get("audio"),
            "answer", answers.get(best), "answer_audio", audios.get(best), "seq_no", Json.str(q, "seq_no"));
    }

    /** uploadquestion: the sentence sharing most words with the child's question on its page, else in the whole book, else the book summary. */
    Map<String, Object> answerQuestion(Map<String, Object> q) {
        Map<String, Object> d = details.get(Json.num(q, "book_id", -1));
        if (d == null) return Json.of("error_code", 1, "message", "unknown book");
        List<Map<String, Object>> pages = Json.list(d, "pages");
        List<Map<String, Object>> book = pages.subList(0, pages.size() - 1);
        int page = Math.max(0, Math.min(Json.num(q, "page", 0), book.size() - 1));
        Set<String> asked = content(Json.str(q, "question"));
        asked.removeAll(STOP);
        String answer = Json.str(d, "book_summary_text"), audio = Json.str(d, "book_summary_audio");
        int best = 0;
        for (List<Map<String, Object>> scope : Arrays.asList(book.subList(page, page + 1), book)) {
            if (best > 0) break;
            for (Map<String, Object> pg : scope) {
                @SuppressWarnings("unchecked") List<String> text = (List<String>) pg.get("page_text_arr");
                @SuppressWarnings("unchecked") List<String> clips = (List<String>) pg.get("page_text_audio_arr");
                for (int i = 0; i < text.size(); i++) {
                    int n = 0;
                    for (String w : new HashSet<>(words(text.get(i)))) if (asked.contains(w)) n++;
                    if (n > best) { best = n; answer = text.get(i); audio = clips.get(i); }
                }
            }
        }
        return Json.of("answer", answer, "answer_url", OSS_URL + "/" + Media.BUCKET + "/" + audio, "error_code", 0,
            "seq_no", Json.str(q, "seq_no"), "correct", best > 0 ? 1 : 0);
    }

    /**
     * TalsaTec follow-read scoring: the recording's length against the time the reference words need
     * (about 0.4 s a word). Overall score 0-100; word scores 0-5, spread from it by each word's length
     * and place.
     */
    static Map<String, Object> evaluate(Map<String, String> fields, byte[] audio) {
        String text = fields.getOrDefault("text", "").trim();
        if (audio == null || audio.length == 0) return Json.of("err_code", 1, "err_info", "empty audio", "score", "0");
        if (text.isEmpty()) return Json.of("err_code", 2, "err_info", "empty text", "score", "0");
        String ext = fields.getOrDefault("fileExt", "m4a").toLowerCase(Locale.ROOT);
        double seconds = audio.length / (ext.equals("wav") || ext.equals("pcm") ? 32000.0 : 8000.0);
        List<String> names = new ArrayList<>();
        for (String w : text.split("\\s+")) {
            String n = w.replaceAll("^[^A-Za-z0-9']+|[^A-Za-z0-9']+$", "");
            if (!n.isEmpty()) names.add(n);
        }
        // Example: a 16000-byte m4a counts as 2.0 s, and five reference words need 2.0 s, so the
        // ratio is 1.0 and the overall score 100; a 4.0 s recording of the same text gives a ratio
        // of 2.0 and an overall score of 50, so a recording that is too long loses as much as one
        // that is too short.
        double ratio = seconds / Math.max(0.4, 0.4 * names.size());
        int overall = (int) Math.round(100 * Math.min(ratio, 1 / ratio));
        List<Object> words = new ArrayList<>();
        int ms = (int) (seconds * 1000), step = ms / Math.max(1, names.size());
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            double s = overall / 20.0 - 0.15 * Math.max(0, n.length() - 4) + 0.25 * ((i * 7 + n.length()) % 3 - 1);
            String ws = String.format(Locale.ROOT, "%.1f", Math.max(0, Math.min(5, s)));
            words.add(Json.of("name", n, "score", ws, "start", i * step, "end", (i + 1) * step, "mdd", "",
                "syllables", List.of(Json.of("name", n.toUpperCase(Locale.ROOT), "score", ws, "stress_dict", 0,
                    "stress_prob_ps", 0.0, "stress_rec", 0, "loud", 0.0, "phones", List.of()))));
        }
        String o = String.valueOf(overall);
        String fluency = String.valueOf((int) Math.round(100 * Math.min(1, ratio)));
        return Json.of("err_code", 0, "err_info", "", "score", o,
            "detail_score", Json.of("stress", o, "integrity", String.valueOf(Math.min(100, (int) Math.round(100 * ratio))),
                "tone", o, "segment", o, "fluency", fluency, "overall", o),
            "words", words,
            "user", Json.of("english_level", "", "accent_type", "", "feed_back_type", "", "user_id", fields.getOrDefault("userId", "")),
            "utter_info", Json.of("intensity", Json.of(), "ref_text", text, "rtf", 0.1, "utterance_id", UUID.randomUUID().toString(),
                "api_version", "stand-in"));
    }
}
