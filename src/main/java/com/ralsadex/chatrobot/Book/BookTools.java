/*
 * Turns JSON text into book, page and answer objects, and does the grid geometry used to place
 * positions on a page. extractBook passes each entry of "pages" to extractPage, which passes each
 * context, grid and point object to its own extractor. Grid and point position strings go through
 * extractBaseGrid and become lists of corner-pair rectangles. Those lists feed isBelongGrid, which
 * tests whether a point falls inside them, and getGridsCircle, which builds a circle around them.
 * Each extractor has a JSONObject overload and a String overload that read the same keys. The
 * chat, answer and book parsers can return null, while most nested parsers print or drop a
 * JSONException and return a partly filled object.
 */
package com.ralsadex.chatrobot.Book;

import android.graphics.Point;
import android.util.Log;

import com.ralsadex.chatrobot.CommUtil.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookTools {
    /**
     * Log tag shared by extractBaseGrid, isBelongGrid and the String overloads of
     * extractContextQuestion and extractGridQuestion.
     */
    private final static String TAG = "BookTools";

    public BookTools() {
        super();
    }

    /**
     * Computes a circle around the union of all grids. Each grid becomes a rectangle through
     * getBaseGridRect, and the first rectangle is widened to the smallest left and top and the
     * largest right and bottom of the rest. Centre and radius come from that box. For grids
     * (120,100)-(121,101) and (122,100)-(123,101) the box is left 120, right 124, top 100, bottom
     * 102, so the centre is (122,101) and the radius is 2.0. A null list returns null.
     */
    public static GridsCircle getGridsCircle(List<BaseGrid> bases) {
        if (bases == null) {
            return null;
        }

        GridsCircle gridsCircle = new GridsCircle();
        // The first rectangle is a new object from getBaseGridRect, so widening it in place
        // changes no BaseGrid.
        GridRect rect = getBaseGridRect(bases.get(0));

        for (int i = 1; i < bases.size(); i++) {
            GridRect gridRect = getBaseGridRect(bases.get(i));

            if (rect.getLeft() > gridRect.getLeft()) {
                rect.setLeft(gridRect.getLeft());
            }

            if (rect.getRight() < gridRect.getRight()) {
                rect.setRight(gridRect.getRight());
            }

            if (rect.getTop() > gridRect.getTop()) {
                rect.setTop(gridRect.getTop());
            }

            if (rect.getBottom() < gridRect.getBottom()) {
                rect.setBottom(gridRect.getBottom());
            }
        }

        // The centre uses integer division, so an odd width rounds down: a box from 120 to 123
        // gives a centre x of 121.
        gridsCircle.setCircleX(rect.getLeft() + (rect.getRight() - rect.getLeft()) / 2);
        gridsCircle.setCircleY(rect.getTop() + (rect.getBottom() - rect.getTop()) / 2);
        int dlt_x = rect.getRight() - rect.getLeft();
        int dlt_y = rect.getBottom() - rect.getTop();
        // The radius is half of the larger side, computed as a float, so a 4 by 2 box gives 2.0
        // and a 3 by 1 box gives 1.5.
        gridsCircle.setCircleRadius((dlt_x > dlt_y)? dlt_x / 2f : dlt_y / 2f);

        return gridsCircle;
    }

    /**
     * Converts a grid's two inclusive corner cells into a rectangle whose right and bottom edges
     * lie one past the last cell. For example, (120,100)-(121,101) becomes left 120, right 122,
     * top 100, bottom 102, which is two cells wide. A null grid returns null.
     */
    public static GridRect getBaseGridRect(BaseGrid grid) {
        if (grid == null) {
            return null;
        }

        GridRect rect = new GridRect();
        rect.setLeft(grid.getLx().x);
        rect.setRight(grid.getRy().x + 1);
        rect.setTop(grid.getLx().y);
        rect.setBottom(grid.getRy().y + 1);

        return rect;
    }

    /*****************************************************************************************************************************
     *
     * @param contenString
     * *** @param contenString
     * *** {
     * *** "seq_no": "1",
     * *** "answer": "please select my birthday",
     * *** "answer_url": "http://www.baidu.com/voice/beiyingaxiao.mp3",
     * *** "error_code": 1
     * *** }
     * *
     * @return
     *
     *****************************************************************************************************************************/
    public static ChatNLPResponse extractChatNLPResponse(String contenString) {
        // Builds a chat reply from the answer, answer_url, error_code and seq_no keys. It returns
        // null for null or empty input, and for any missing or mistyped key, because getString and
        // getInt throw JSONException. It also returns null when the answer text or the audio URL
        // is empty. The answer_url key is stored as the answer audio.
        if ((contenString == null) || contenString.isEmpty() || contenString == "") {
            return null;
        }

        ChatNLPResponse aChatNLPResponse = new ChatNLPResponse();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aChatNLPResponse.setAnswer(embedjson.getString("answer"));
            aChatNLPResponse.setAnswer_audio(embedjson.getString("answer_url"));
            aChatNLPResponse.setError_code(embedjson.getInt("error_code"));
            aChatNLPResponse.setSeq_no(embedjson.getString("seq_no"));
        } catch (JSONException e) {
            return null;
        }

        // Both the text and its audio URL must be non-empty; if either is empty, the whole reply
        // is rejected.
        if ((aChatNLPResponse.getAnswer() == null) ||
                aChatNLPResponse.getAnswer().isEmpty() ||
                aChatNLPResponse.getAnswer() == "") {
            return null;
        }

        if ((aChatNLPResponse.getAnswer_audio() == null) ||
                aChatNLPResponse.getAnswer_audio().isEmpty() ||
                aChatNLPResponse.getAnswer_audio() == "") {
            return null;
        }

        return aChatNLPResponse;
    }

    /*****************************************************************************************************************************
     *
     * @param contenString
     * *** @param contenString
     * *** {
     * *** "is_first_answer":1,
     * *** "answer":"老鹰捉小鸡国王点到了谁就表示谁的生日到了",
     * *** "answer_audio":"<url>",
     * *** "correct":0,
     * *** "score":50,
     * *** "response":"很棒你的回答基本正确，但是回答不完整，再想想国王和生日的关系",
     * *** "response_audio":"<url>",
     * *** "question_id":"id0002" }
     * *** -----------------------------------------------------------------------------------
     * *** {
     * *** "is_first_answer":1,
     * *** "answer":"The secret of the birthday of the game is People every year when they become older, can meet many new things, they will become more familiar with these affairs, they remember these things.",
     * *** "answer_audio":"<url>",
     * *** "correct":1,
     * *** "score":80,
     * *** "response":"好的！",
     * *** "response_audio":"<url>",
     * *** "question_id":"id0001" }
     * *** -----------------------------------------------------------------------------------
     * *** {
     * *** "is_first_answer":1,
     * *** "answer":"My favorite is read books, make friends, help!",
     * *** "answer_audio":"<url>",
     * *** "correct":1,
     * *** "score":60,
     * *** "response":"你做的真棒！",
     * *** "response_audio":"<url>",
     * *** "question_id":"id0001" }
     * *** ----------------------------------------------------------------------------------
     * *   error
     * *
     * @return
     *
     *****************************************************************************************************************************/
    public static AskAnswerResponse extractAskAnswerResponse(String contenString, int is_first_answer_request) {

        // Parses a graded answer, and returns null if any of score, response, response_audio,
        // correct, question_id, answer or answer_audio is missing or mistyped. The is_first_answer
        // key is read, and therefore required, only when is_first_answer_request is 1; for any
        // other value that field is not set here.
        AskAnswerResponse aAskAnswerResponse = new AskAnswerResponse();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aAskAnswerResponse.setScore(embedjson.getInt("score"));
            aAskAnswerResponse.setResponse(embedjson.getString("response"));
            aAskAnswerResponse.setResponse_audio(embedjson.getString("response_audio"));
            aAskAnswerResponse.setCorrect(embedjson.getInt("correct"));
            aAskAnswerResponse.setQuestion_id(embedjson.getString("question_id"));
            aAskAnswerResponse.setAnswer(embedjson.getString("answer"));
            aAskAnswerResponse.setAnswer_audio(embedjson.getString("answer_audio"));


            if (is_first_answer_request == 1) {
                aAskAnswerResponse.setIs_first_answer(embedjson.getInt("is_first_answer"));
            }
        } catch (JSONException e) {
            return null;
        }

        // Rejects the reply when Util.stringIsEmpty reports any of the four text or audio fields
        // empty, or when score falls outside 0 to 100 inclusive; a score of 100 passes and 101
        // does not.
        if (Util.stringIsEmpty(aAskAnswerResponse.answer) ||
                Util.stringIsEmpty(aAskAnswerResponse.answer_audio) ||
                Util.stringIsEmpty(aAskAnswerResponse.response) ||
                Util.stringIsEmpty(aAskAnswerResponse.response_audio) ||
                (aAskAnswerResponse.getScore() < 0) ||
                (aAskAnswerResponse.getScore() > 100)) {
            return null;
        }

        return aAskAnswerResponse;
    }


    /*****************************************************************************************************************************
     *
     * @param contenString
     * *** @param contenString
     * *** {
     * *** "book_id": "1111111111111111111111111",
     * *** "book_name": "星星点灯",
     * *** "book_summary_text": "星星点灯是一本科幻题材童话绘本……",
     * *** "book_summary_audio": "https://www.baidu.com/book_abstract.mp3",
     * *** "inside_page_feature": "http://www.baidu.com/inside_page_feature.jpg",
     * *** "page_count": 5,
     * *** "grid_pixel": 40,
     * *** "grid_model": "0.2mm",
     * *** "pages": [ {
     * *** "page": 0,
     * *** "page_text": "在一座美丽的森林里，居住着一个由小狗、小猫、小兔、松鼠等动物组成的大家庭，他们在这里过着快乐的日子。这里，有铜铃似的眼睛，白白的皮肤，一头金黄色头发的安琪。时常带领一群小伙伴做游戏，安琪还经常给小伙伴们分享故事。",
     * *** "page_text_audio": "https://www.baidu.com/page_text_audio.mp3",
     * *** "contexts": [ {
     * *** "context": "看图回答问题，这是一个什么节日？",
     * *** "context_audio": "https://www.baidu.com/context_text_audio.mp3",
     * *** "order": 0,
     * *** "qas": [ {
     * *** "question": "when is my birthday?",
     * *** "question_audio": "https://www.baidu./question_text_audio.mp3",
     * *** "id": "111111111111111111111111",
     * *** "q_no": 0
     * *** } ]
     * *** } ],
     * *** "grids": [ {
     * *** "g_questions": [ {
     * *** "g_ques": "when is my birthday?",
     * *** "g_ques_audio": "maybeurl",
     * *** "g_ques_no": 0
     * *** }, {
     * *** "order": "1",
     * *** "g_ques": "who has birthday?",
     * *** "g_ques_audio": "maybeurl",
     * *** "g_ques_no": 0
     * *** } ],
     * *** "g_postion": "[(120,100)(121,101)] [(122,100)(123,101)]"
     * *** } ],
     * *** "points": [ {
     * *** "p_ques": "when is my birthday?",
     * *** "p_ques_audio": "maybeurl",
     * *** "p_ques_no": 0,
     * *** "p_postion": "[(120,100)(121,101)] [(122,100)(123,101)]"
     * *** } ]
     * *** }
     * *** ]
     * *** }
     * *
     * @return
     *
     *****************************************************************************************************************************/
    public static Book extractBook(String contenString) {
        // Builds a book from its header keys and its pages array. page_count decides how the array
        // is read. If it equals the array length, every entry is a content page. If it is one
        // less, the last entry is taken as the summary page. Any other count returns null. For
        // example, page_count 5 with 6 entries gives pages from entries 0 to 4 and a summary page
        // from entry 5.
        Book aBook = new Book();
        List<Page> pages = new ArrayList<Page>();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aBook.setBook_id(embedjson.getString("book_id"));
            aBook.setBook_name(embedjson.getString("book_name"));
            aBook.setBook_summary_text(embedjson.getString("book_summary_text"));
            aBook.setBook_summary_audio(embedjson.getString("book_summary_audio"));
            aBook.setInside_page_feature(embedjson.getString("inside_page_feature"));
            aBook.setPage_count(embedjson.getInt("page_count"));
            aBook.setGrid_pixel(embedjson.getInt("grid_pixel"));
            aBook.setGrid_mode(embedjson.getString("grid_model"));

            JSONArray pagesJsonArray = embedjson.getJSONArray("pages");

            if (aBook.getPage_count() == pagesJsonArray.length()) {
                for (int j = 0; j < pagesJsonArray.length(); j++) {
                    // Each page goes through extractPage(JSONObject), which catches its own
                    // errors, so a page with a missing key gives a partly filled Page rather than
                    // stopping the book.
                    pages.add(extractPage(pagesJsonArray.getJSONObject(j)));
                }

                aBook.setPageList(pages);
            } else if (aBook.getPage_count() == pagesJsonArray.length() - 1) {
                // the extra last entry is the summary page
                for (int j = 0; j < pagesJsonArray.length() - 1; j++) {
                    pages.add(extractPage(pagesJsonArray.getJSONObject(j)));
                }

                aBook.setPageList(pages);
                aBook.setSummaryPage(extractPage(pagesJsonArray.getJSONObject(pagesJsonArray.length() - 1)));
            } else {
                return null;
            }
        } catch (JSONException e) {
            // On a JSON error in the header or in the pages array, the trace is printed and the
            // book is still returned. It keeps whatever was set before the error and may have no
            // page list.
            e.printStackTrace();
        }

        return aBook;
    }

    /**
     * Reads the page number, text and audio, then the contexts, grids and points arrays in that
     * order, passing each element to its own extractor. Each list is set on the page only after
     * its whole array is read. A missing key therefore stops at that step and leaves that list and
     * all later lists null. The error is printed and the partly filled page is returned.
     */
    public static Page extractPage(JSONObject JsonPage) {
        Page aPage = new Page();
        List<PageContext> contexts = new ArrayList<PageContext>();
        List<PageGrid> grids = new ArrayList<PageGrid>();
        List<PagePoint> points = new ArrayList<PagePoint>();

        try {
            aPage.setPageNo(JsonPage.getInt("page"));
            aPage.setPageText(JsonPage.getString("page_text"));
            aPage.setPageTextAudio(JsonPage.getString("page_text_audio"));

            JSONArray contextsJsonArray = JsonPage.getJSONArray("contexts");

            for (int j = 0; j < contextsJsonArray.length(); j++) {
                contexts.add(extractPageContext(contextsJsonArray.getJSONObject(j)));
            }

            aPage.setListPageContexts(contexts);

            JSONArray gridsJsonArray = JsonPage.getJSONArray("grids");

            for (int j = 0; j < gridsJsonArray.length(); j++) {
                grids.add(extractPageGrid(gridsJsonArray.getJSONObject(j)));
            }

            aPage.setListPageGrid(grids);

            JSONArray pointsJsonArray = JsonPage.getJSONArray("points");

            for (int j = 0; j < pointsJsonArray.length(); j++) {
                points.add(extractPagePoint(pointsJsonArray.getJSONObject(j)));
            }

            aPage.setListPagePoint(points);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPage;
    }

    /**
     * Works like the JSONObject overload but parses the text first, and reuses one array variable
     * for the contexts, grids and points arrays in turn. Text that cannot be parsed gives a Page
     * with all three lists null.
     */
    public static Page extractPage(String contenString) {
        Page aPage = new Page();
        List<PageContext> contexts = new ArrayList<PageContext>();
        List<PageGrid> grids = new ArrayList<PageGrid>();
        List<PagePoint> points = new ArrayList<PagePoint>();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aPage.setPageNo(embedjson.getInt("page"));
            aPage.setPageText(embedjson.getString("page_text"));
            aPage.setPageTextAudio(embedjson.getString("page_text_audio"));

            JSONArray embedjsonArray = embedjson.getJSONArray("contexts");

            for (int j = 0; j < embedjsonArray.length(); j++) {
                contexts.add(extractPageContext(embedjsonArray.getJSONObject(j)));
            }

            aPage.setListPageContexts(contexts);

            embedjsonArray = embedjson.getJSONArray("grids");

            for (int j = 0; j < embedjsonArray.length(); j++) {
                grids.add(extractPageGrid(embedjsonArray.getJSONObject(j)));
            }

            aPage.setListPageGrid(grids);

            embedjsonArray = embedjson.getJSONArray("points");

            for (int j = 0; j < embedjsonArray.length(); j++) {
                points.add(extractPagePoint(embedjsonArray.getJSONObject(j)));
            }

            aPage.setListPagePoint(points);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPage;
    }

    /**
     * Reads the context text, audio URL and order, then turns every entry of qas into a
     * ContextQuestion. The question list is set only when all of these were read; otherwise it
     * stays null and the error is printed.
     */
    public static PageContext extractPageContext(JSONObject JsonContext) {
        PageContext aPageContext = new PageContext();
        List<ContextQuestion> list = new ArrayList<ContextQuestion>();

        try {
            aPageContext.setContextString(JsonContext.getString("context"));
            aPageContext.setContextAudioUrl(JsonContext.getString("context_audio"));
            aPageContext.setOrder(JsonContext.getInt("order"));

            JSONArray qas_embedjson_array = JsonContext.getJSONArray("qas");

            for (int j = 0; j < qas_embedjson_array.length(); j++) {
                list.add(extractContextQuestion(qas_embedjson_array.getJSONObject(j)));
            }

            aPageContext.setListContextQuestion(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPageContext;
    }

    /**
     * String form of the same parse; text that cannot be parsed returns a PageContext with nothing
     * set.
     */
    public static PageContext extractPageContext(String contenString) {
        PageContext aPageContext = new PageContext();
        List<ContextQuestion> list = new ArrayList<ContextQuestion>();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aPageContext.setContextString(embedjson.getString("context"));
            aPageContext.setContextAudioUrl(embedjson.getString("context_audio"));
            aPageContext.setOrder(embedjson.getInt("order"));

            JSONArray qas_embedjson_array = embedjson.getJSONArray("qas");

            for (int j = 0; j < qas_embedjson_array.length(); j++) {
                list.add(extractContextQuestion(qas_embedjson_array.getJSONObject(j)));
            }

            aPageContext.setListContextQuestion(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPageContext;
    }

    /**
     * Parses the g_questions array into GridQuestion objects, then runs g_postion through
     * extractBaseGrid to get the grid's rectangles. girdField is null when the position string
     * holds a grid without exactly two corners. It also stays null when g_postion or g_questions
     * is missing.
     */
    public static PageGrid extractPageGrid(JSONObject JsonGrid) {
        List<GridQuestion> questions = new ArrayList<GridQuestion>();
        PageGrid aPageGrid = new PageGrid();

        try {
            JSONArray g_questionsJSONArray = JsonGrid.getJSONArray("g_questions");

            for (int j = 0; j < g_questionsJSONArray.length(); j++) {
                questions.add(extractGridQuestion(g_questionsJSONArray.getJSONObject(j)));
            }

            aPageGrid.setListGridQuestion(questions);
            aPageGrid.setGirdField(extractBaseGrid(JsonGrid.getString("g_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPageGrid;
    }

    /**
     * String form of the same parse, reading g_questions before g_postion.
     */
    public static PageGrid extractPageGrid(String contenString) {
        List<GridQuestion> questions = new ArrayList<GridQuestion>();
        PageGrid aPageGrid = new PageGrid();

        try {
            JSONObject embedjson = new JSONObject(contenString);

            JSONArray embedjsonArray = embedjson.getJSONArray("g_questions");

            for (int j = 0; j < embedjsonArray.length(); j++) {
                questions.add(extractGridQuestion(embedjsonArray.getJSONObject(j)));
            }

            aPageGrid.setListGridQuestion(questions);
            aPageGrid.setGirdField(extractBaseGrid(embedjson.getString("g_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return aPageGrid;
    }

    /**
     * Reads a point's question text, audio URL, number and p_postion rectangles. A JSONException
     * is swallowed without logging, so every field after the first missing key stays unset.
     */
    public static PagePoint extractPagePoint(JSONObject JsonPoint) {
        PagePoint aPagePoint = new PagePoint();

        try {
            aPagePoint.setQuestString(JsonPoint.getString("p_ques"));
            aPagePoint.setQuestAudioUrl(JsonPoint.getString("p_ques_audio"));
            aPagePoint.setQuestionNo(JsonPoint.getInt("p_ques_no"));
            aPagePoint.setGirdField(extractBaseGrid(JsonPoint.getString("p_postion")));
        } catch (JSONException e) {
        }

        return aPagePoint;
    }

    /**
     * String form of the same parse; text that cannot be parsed returns an empty PagePoint without
     * any log.
     */
    public static PagePoint extractPagePoint(String contenString) {
        PagePoint aPagePoint = new PagePoint();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aPagePoint.setQuestString(embedjson.getString("p_ques"));
            aPagePoint.setQuestAudioUrl(embedjson.getString("p_ques_audio"));
            aPagePoint.setQuestionNo(embedjson.getInt("p_ques_no"));
            aPagePoint.setGirdField(extractBaseGrid(embedjson.getString("p_postion")));
        } catch (JSONException e) {
        }

        return aPagePoint;
    }

    /**
     * Maps question, question_audio, id and q_no onto a ContextQuestion; errors are swallowed,
     * leaving the later fields unset.
     */
    public static ContextQuestion extractContextQuestion(JSONObject JsonQuestion) {
        ContextQuestion aContextQuestion = new ContextQuestion();

        try {
            aContextQuestion.setCtxQuestionstring(JsonQuestion.getString("question"));
            aContextQuestion.setCtxQuestionAudioUrl(JsonQuestion.getString("question_audio"));
            aContextQuestion.setCtxQuestionId(JsonQuestion.getString("id"));
            aContextQuestion.setCtxQuestionNo(JsonQuestion.getInt("q_no"));
        } catch (JSONException e) {
        }

        return aContextQuestion;
    }

    /**
     * String form of the same mapping; it logs the raw text before parsing.
     */
    public static ContextQuestion extractContextQuestion(String contenString) {
        Log.i(TAG, "extractGridQuestion:" + contenString);

        ContextQuestion aContextQuestion = new ContextQuestion();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aContextQuestion.setCtxQuestionstring(embedjson.getString("question"));
            aContextQuestion.setCtxQuestionAudioUrl(embedjson.getString("question_audio"));
            aContextQuestion.setCtxQuestionId(embedjson.getString("id"));
            aContextQuestion.setCtxQuestionNo(embedjson.getInt("q_no"));
        } catch (JSONException e) {
        }

        return aContextQuestion;
    }

    /**
     * Maps g_ques, g_ques_audio and g_ques_no onto a GridQuestion. Other keys in the entry, such
     * as order, are ignored, and a missing key silently leaves the remaining fields unset.
     */
    public static GridQuestion extractGridQuestion(JSONObject JsonGridQuestion) {
        GridQuestion aGridQuestion = new GridQuestion();

        try {
            aGridQuestion.setQuestionString(JsonGridQuestion.getString("g_ques"));
            aGridQuestion.setQuestionAudioUrl(JsonGridQuestion.getString("g_ques_audio"));
            aGridQuestion.setQuestionNo(JsonGridQuestion.getInt("g_ques_no"));
        } catch (JSONException e) {
        }

        return aGridQuestion;
    }

    /**
     * String form of the same mapping; it logs the raw text first.
     */
    public static GridQuestion extractGridQuestion(String contenString) {
        Log.i(TAG, "extractGridQuestion:" + contenString);

        GridQuestion aGridQuestion = new GridQuestion();

        try {
            JSONObject embedjson = new JSONObject(contenString);
            aGridQuestion.setQuestionString(embedjson.getString("g_ques"));
            aGridQuestion.setQuestionAudioUrl(embedjson.getString("g_ques_audio"));
            aGridQuestion.setQuestionNo(embedjson.getInt("g_ques_no"));
        } catch (JSONException e) {
        }

        return aGridQuestion;
    }

    // Parses "[(x1,y1)(x2,y2)] [(x3,y3)(x4,y4)]" into grids: ")(" separates the two corners, "] " or "][" separates grids.
    public static List<BaseGrid> extractBaseGrid(String content) {
        // Works in two passes. The scan first rewrites the text into a compact form: digits and
        // commas, with '*' between the two corners and ';' between grids. That form is then split
        // and parsed. For "[(120,100)(121,101)] [(122,100)(123,101)]" the compact form is
        // "120,100*121,101;122,100*123,101", which gives two grids.
        Log.i(TAG, "extractBaseGrid:" + content);

        List<BaseGrid> bases = new ArrayList<BaseGrid>();
        String baseStr = "";
        int index = 0;

        while (index < content.length()) {
            // Only digits and commas are kept. Every other character, such as brackets and spaces,
            // is skipped one at a time by the last branch.
            if (((content.charAt(index) >= '0') && (content.charAt(index) <= '9')) ||
                    (content.charAt(index) == ',')) {
                baseStr += content.charAt(index);
                index++;
            } else if ((content.charAt(index) == ')') && (index + 1 < content.length()) &&
                    (content.charAt(index + 1) == '(')) {
                // A ')' directly followed by '(' ends the first corner, and both characters are
                // consumed.
                baseStr += '*';
                index += 2;
            } else if ((content.charAt(index) == ']') && (index + 1 < content.length()) &&
                    ((content.charAt(index + 1) == ' ') || (content.charAt(index + 1) == '['))) {
                // A ']' followed by a space or '[' ends a grid, and the next character is consumed
                // with it. A ']' at the very end of the text has no next character and adds no
                // ';', so no empty last grid appears.
                index += 2;
                baseStr += ';';
            } else {
                index++;
            }
        }

        // Empty text leaves an empty compact form. That splits into one empty grid with no '*', so
        // the method returns null.
        String[] bases_out = baseStr.split(";");

        for (String gridStr : bases_out) {
            String[] base = gridStr.toString().split("\\*");

            // Any grid without exactly two corners rejects the whole string with null, even when
            // the earlier grids were well formed.
            if (base.length != 2) {
                return null;
            }

            Point p1 = new Point();
            String[] pn = base[0].split("\\,");
            // Each corner has the form "x,y": the first number is x and the second is y.
            p1.set(Integer.parseInt(pn[0]), Integer.parseInt(pn[1]));

            Point p2 = new Point();
            String[] pn1 = base[1].split("\\,");
            p2.set(Integer.parseInt(pn1[0]), Integer.parseInt(pn1[1]));

            // Lx holds the first corner and Ry the second; getBaseGridRect and isBelongBaseGrid
            // read Lx as the top-left cell and Ry as the bottom-right cell.
            BaseGrid aBaseGrid = new BaseGrid();
            aBaseGrid.setLx(p1);
            aBaseGrid.setRy(p2);
            bases.add(aBaseGrid);
        }

        return bases;
    }

    /**
     * Returns true as soon as any grid contains the point. A null or empty grid list, or a null
     * point, returns false after logging.
     */
    public static boolean isBelongGrid(Point p, List<BaseGrid> bases) {
        boolean isbelong = false;

        if ((bases == null) || bases.isEmpty() || (p == null)) {
            Log.i(TAG, "isBelongGrid input error");

            return false;
        }

        Log.i(TAG, "isBelongGrid x:" + p.x + "  y:" + p.y);

        for (int i = 0; i < bases.size(); i++) {
            isbelong = isBelongBaseGrid(p, bases.get(i));

            if (isbelong) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both corners are inclusive: for the grid (120,100)-(121,101), the point (121,101) is inside
     * and (122,101) is not. It requires Lx to be the smaller corner on both axes; a grid with the
     * corners swapped matches no point.
     */
    public static boolean isBelongBaseGrid(Point p, BaseGrid base) {
        return (p.x >= base.getLx().x) && (p.x <= base.getRy().x) &&
               (p.y >= base.getLx().y) && (p.y <= base.getRy().y);
    }
}
