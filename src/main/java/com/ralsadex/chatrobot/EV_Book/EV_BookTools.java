/*
 * Turns server JSON into the app's book model and does rectangle math on the grids those models
 * carry. extractBook hands each page to extractPage, which hands each context to
 * extractPageContext, which hands each question to extractContextQuestion; keyword, page-grid and
 * page-point parsers pass their position text to extractBaseGrid. getGridsOutLineRect,
 * getGridsCircle and isBelongGrid then work on the resulting BaseGrid lists. Most parsers catch
 * JSONException and NumberFormatException and return null, so a null result usually means
 * malformed input. Every method is static and the only field is a constant, so calls share no
 * state and need no order.
 */
package com.ralsadex.chatrobot.EV_Book;

import android.graphics.Point;
import android.util.Log;

import com.ralsadex.chatrobot.Book.AskAnswerResponse;
import com.ralsadex.chatrobot.Book.BaseGrid;
import com.ralsadex.chatrobot.Book.GridQuestion;
import com.ralsadex.chatrobot.Book.GridRect;
import com.ralsadex.chatrobot.Book.GridsCircle;
import com.ralsadex.chatrobot.Book.PageGrid;
import com.ralsadex.chatrobot.Book.PagePoint;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.data.UserMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one log tag, so it is never instantiated for state and any method
 * can be called on its own.
 */
public class EV_BookTools {

    private static final String TAG = "BookTools";

    /**
     * Builds one BookBriefInfo per entry of the response's "data" array. Entries whose book_id is
     * present but empty or "-1" are skipped. A missing required key or a bad number in any entry
     * discards the whole list and returns null, never a partial list.
     */
    public static List<BookBriefInfo> extractBookBriefList(String strData) {
        List<BookBriefInfo> listBook = new ArrayList<BookBriefInfo>();
        JSONArray jsonBookList = null;
        try {
            JSONObject jsonObjectResponse = new JSONObject(strData);
            jsonBookList = jsonObjectResponse.getJSONArray("data");
            for (int i = 0; i < jsonBookList.length(); i++) {
                BookBriefInfo book = new BookBriefInfo();
                JSONObject jsonObject = jsonBookList.getJSONObject(i);
                if (jsonObject.has("book_id")) {
                    if (Util.stringIsEmpty(jsonObject.getString("book_id")) || jsonObject.getString("book_id").equals("-1")) {
                        continue;
                    }
                }
                // This is the check that also stores the id. When book_id is absent, the setter is
                // not called and the book keeps whatever the BookBriefInfo constructor set.
                if (jsonObject.has("book_id")) {
                    if (Util.stringIsEmpty(jsonObject.getString("book_id")) || jsonObject.getString("book_id").equals("-1")) {
                        continue;
                    }
                    book.setBook_id(Integer.parseInt(jsonObject.getString("book_id")));
                }
                if (jsonObject.has("ready_flag")) {
                    book.setReady_flag(jsonObject.getInt("ready_flag"));
                }
                book.setBook_name(jsonObject.getString("book_name"));
                book.setBook_summary_text(jsonObject.getString("book_summary_text"));
                book.setPress(jsonObject.getString("press"));
                book.setCoverBig(jsonObject.getString("cover"));
                // "cover_small2" goes to the first thumbnail and "cover_small" to the second.
                // extractBook crosses the two keys the same way.
                book.setCover_thumbnail1(jsonObject.getString("cover_small2"));
                book.setCover_thumbnail2(jsonObject.getString("cover_small"));
                // is_vip is required, because getString throws when the key is missing. A JSON
                // null is read back as the text "null" and maps to 0, as does an empty string. For
                // example "3" gives 3, "null" gives 0, and "x" throws NumberFormatException, which
                // makes the whole list null.
                String isvip = jsonObject.getString("is_vip");
                if (!Util.stringIsEmpty(isvip) && !isvip.equalsIgnoreCase("null")) {
                    book.setVipType(Integer.parseInt(isvip));
                } else {
                    book.setVipType(0);
                }

                String series_id = jsonObject.getString("book_series");
                if (!Util.stringIsEmpty(series_id) && !series_id.equalsIgnoreCase("null")) {
                    book.setBookSeries(Integer.parseInt(series_id));
                } else {
                    book.setBookSeries(0);
                }
                // age_level has no fallback. An empty or "null" value throws NumberFormatException
                // and the whole list becomes null.
                book.setBook_age_level(Integer.parseInt(jsonObject.getString("age_level")));
                listBook.add(book);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return listBook;
    }

    /**
     * Returns a circle centred on the bounding rectangle of all grids, with a radius of half the
     * rectangle's longer side. The list must hold at least one grid, because element 0 seeds the
     * rectangle; a null list gives null. Example: grids (0,0)-(9,9) and (20,5)-(29,14) give an
     * outline of 0..30 by 0..15. The centre is (15, 7) and the radius is 15.0.
     */
    public static GridsCircle getGridsCircle(List<BaseGrid> gridList) {
        if (gridList == null) return null;
        /*get grids out line rect*/
        GridRect gridsOutLineRect = getBaseGridRect(gridList.get(0));
        // The loop starts at index 1 because element 0 already seeded the outline. getBaseGridRect
        // returns a new GridRect each time, so widening the outline never changes the grids
        // themselves.
        for (int i = 1; i < gridList.size(); i++) {
            GridRect gridRect = getBaseGridRect(gridList.get(i));
            if (gridsOutLineRect.getLeft() > gridRect.getLeft()) {
                gridsOutLineRect.setLeft(gridRect.getLeft());
            }
            if (gridsOutLineRect.getRight() < gridRect.getRight()) {
                gridsOutLineRect.setRight(gridRect.getRight());
            }

            if (gridsOutLineRect.getTop() > gridRect.getTop()) {
                gridsOutLineRect.setTop(gridRect.getTop());
            }
            if (gridsOutLineRect.getBottom() < gridRect.getBottom()) {
                gridsOutLineRect.setBottom(gridRect.getBottom());
            }
        }
        /*get grids out line circle*/
        GridsCircle gridsCircle = new GridsCircle();
        // Integer division puts the centre of an odd span on its lower half. For example, left 0
        // and right 15 give x 7.
        gridsCircle.setCircleX(gridsOutLineRect.getLeft() + (gridsOutLineRect.getRight() - gridsOutLineRect.getLeft()) / 2);
        gridsCircle.setCircleY(gridsOutLineRect.getTop() + (gridsOutLineRect.getBottom() - gridsOutLineRect.getTop()) / 2);
        int width = gridsOutLineRect.getRight() - gridsOutLineRect.getLeft();
        int height = gridsOutLineRect.getBottom() - gridsOutLineRect.getTop();
        /*set circle radius to maximum value*/
        if (width > height) {
            gridsCircle.setCircleRadius((float) width / 2f);
        } else {
            gridsCircle.setCircleRadius((float) height / 2f);
        }
        return gridsCircle;
    }

    /**
     * Same union as in getGridsCircle, but the rectangle itself is returned. Its right and bottom
     * are one past the last covered cell, as produced by getBaseGridRect.
     */
    public static GridRect getGridsOutLineRect(List<BaseGrid> gridList) {
        if (gridList == null) return null;
        /*get grids out line rect*/
        GridRect gridsOutLineRect = getBaseGridRect(gridList.get(0));
        for (int i = 1; i < gridList.size(); i++) {
            GridRect gridRect = getBaseGridRect(gridList.get(i));
            if (gridsOutLineRect.getLeft() > gridRect.getLeft()) {
                gridsOutLineRect.setLeft(gridRect.getLeft());
            }
            if (gridsOutLineRect.getRight() < gridRect.getRight()) {
                gridsOutLineRect.setRight(gridRect.getRight());
            }

            if (gridsOutLineRect.getTop() > gridRect.getTop()) {
                gridsOutLineRect.setTop(gridRect.getTop());
            }
            if (gridsOutLineRect.getBottom() < gridRect.getBottom()) {
                gridsOutLineRect.setBottom(gridRect.getBottom());
            }
        }
        return gridsOutLineRect;
    }

    /**
     * Converts a grid's inclusive corners into a rectangle. Lx gives left and top; Ry plus one
     * gives right and bottom. A single cell (3,4)-(3,4) therefore becomes left 3, right 4, top 4,
     * bottom 5, which is width 1 and height 1. A null grid gives null.
     */
    public static GridRect getBaseGridRect(BaseGrid baseGrid) {
        GridRect gridRect = null;
        if (baseGrid != null) {
            gridRect = new GridRect();
            gridRect.setLeft(baseGrid.getLx().x);
            gridRect.setRight(baseGrid.getRy().x + 1);
            gridRect.setTop(baseGrid.getLx().y);
            gridRect.setBottom(baseGrid.getRy().y + 1);
        }
        return gridRect;
    }

    /**
     * Returns null for null or empty input, on a NumberFormatException, or when the answer or its
     * audio URL ends up empty. A JSONException is only printed. Fields read before the failing key
     * stay set, and the checks below decide the result. A missing "seq_no" therefore still returns
     * an object with answer, audio and error_code filled in.
     */
    public static EV_ChatNLPResponse extractEV_ChatNLPResponse(String response) {
        if (response == null || response.isEmpty() || response == "")
            return null;
        EV_ChatNLPResponse chatNlpResponse = new EV_ChatNLPResponse();
        try {
            JSONObject jsonObjectResponse = new JSONObject(response);
            chatNlpResponse.setAnswer(jsonObjectResponse.getString("answer"));
            chatNlpResponse.setAnswer_audio(jsonObjectResponse.getString("answer_url"));
            chatNlpResponse.setError_code(jsonObjectResponse.getInt("error_code"));
            chatNlpResponse.setSeq_no(jsonObjectResponse.getString("seq_no"));
            chatNlpResponse.setCorrect(jsonObjectResponse.getInt("correct"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        // The answer text and the answer audio are both required. If "answer" itself was missing,
        // neither was set, so this check returns null.
        if (chatNlpResponse.getAnswer() == null || chatNlpResponse.getAnswer().isEmpty() || chatNlpResponse.getAnswer() == "")
            return null;
        if (chatNlpResponse.getAnswer_audio() == null || chatNlpResponse.getAnswer_audio().isEmpty() || chatNlpResponse.getAnswer_audio() == "")
            return null;
        return chatNlpResponse;
    }

    /**
     * All seven keys are required; a missing one returns null. The four text fields must then be
     * non-empty, and the score must lie in 0..100 inclusive. For example, 100 is accepted, while
     * 101 or -1 gives null.
     */
    public static AskAnswerResponse extractAskAnswerResponse(String response) {
        AskAnswerResponse askAnswerResponse = new AskAnswerResponse();
        try {
            JSONObject jsonObjectResponse = new JSONObject(response);
            askAnswerResponse.setScore(jsonObjectResponse.getInt("score"));
            askAnswerResponse.setResponse(jsonObjectResponse.getString("response"));
            askAnswerResponse.setResponse_audio(jsonObjectResponse.getString("response_audio"));
            askAnswerResponse.setCorrect(jsonObjectResponse.getInt("correct"));
            askAnswerResponse.setQuestion_id(jsonObjectResponse.getString("question_id"));
            askAnswerResponse.setAnswer(jsonObjectResponse.getString("answer"));
            askAnswerResponse.setAnswer_audio(jsonObjectResponse.getString("answer_audio"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        if (Util.stringIsEmpty(askAnswerResponse.answer) || Util.stringIsEmpty(askAnswerResponse.answer_audio)
                || Util.stringIsEmpty(askAnswerResponse.response) || Util.stringIsEmpty(askAnswerResponse.response_audio))
            return null;
        if (askAnswerResponse.getScore() < 0 || askAnswerResponse.getScore() > 100)
            return null;
        return askAnswerResponse;
    }

    /**
     * Parses a whole book: optional metadata, then the "pages" array. The last entry of "pages" is
     * not a page. It is parsed on its own as the total chat content, so five entries give
     * page_count 4. Any error_code other than 0 or 1, a failed page, or a bad number returns null
     * for the whole book.
     */
    public static EV_Book extractBook(String strData) {
        EV_Book book = new EV_Book();
        JSONArray jsonPageList = null;
        List<EV_Page> pageList = new ArrayList<EV_Page>();
        try {
            // Logs the entire raw response at info level before parsing.
            Log.i(TAG, "extractPageGrid start:" + strData);
            JSONObject jsonObjectBook = new JSONObject(strData);
            if (jsonObjectBook.has("error_code")) {
                int errorCode = jsonObjectBook.getInt("error_code");
                Log.e(TAG, "extractBook ERROR_CODE:" + errorCode);
                // Both 0 and 1 count as success. error_code is only logged, at error level,
                // whatever its value.
                if (errorCode != 0 && errorCode != 1) {
                    return null;
                }
            }
            if (jsonObjectBook.has("book_id"))
                book.setBook_id(jsonObjectBook.getString("book_id"));
            if (jsonObjectBook.has("book_name"))
                book.setBook_name(jsonObjectBook.getString("book_name"));
            if (jsonObjectBook.has("book_summary_text"))
                book.setBook_summary_text(jsonObjectBook.getString("book_summary_text"));
            if (jsonObjectBook.has("book_summary_audio"))
                book.setBook_summary_audio(jsonObjectBook.getString("book_summary_audio"));
            if (jsonObjectBook.has("press"))
                book.setPress(jsonObjectBook.getString("press"));
            if (jsonObjectBook.has("cover"))
                book.setCover(jsonObjectBook.getString("cover"));
            // As in the brief list, the key numbering is crossed: "cover_small2" feeds
            // setCover_small and "cover_small" feeds setCover_small2.
            if (jsonObjectBook.has("cover_small2"))
                book.setCover_small(jsonObjectBook.getString("cover_small2"));
            if (jsonObjectBook.has("cover_small"))
                book.setCover_small2(jsonObjectBook.getString("cover_small"));
            if (jsonObjectBook.has("is_vip")) {
                String isvip = jsonObjectBook.getString("is_vip");
                if (!Util.stringIsEmpty(isvip) && !isvip.equalsIgnoreCase("null")) {
                    book.setIs_vip(Integer.parseInt(isvip));
                } else {
                    book.setIs_vip(0);
                }
            }

            if (jsonObjectBook.has("book_series")) {
                String series_id = jsonObjectBook.getString("book_series");
                if (!Util.stringIsEmpty(series_id) && !series_id.equalsIgnoreCase("null")) {
                    book.setBook_series(Integer.parseInt(series_id));
                } else {
                    book.setBook_series(0);
                }
            }

            // Unlike the fields around it, age_level is not guarded by has(). If it is absent or
            // not numeric, the whole book is null.
            book.setAge_level(Integer.parseInt(jsonObjectBook.getString("age_level")));
            if (jsonObjectBook.has("resource"))
                book.setResource((jsonObjectBook.getString("resource")));
            if (jsonObjectBook.has("create_time"))
                book.setResource_create_time((jsonObjectBook.getString("create_time")));
            // page_quiz and all_quiz come as strings and are parsed to ints, so a non-numeric
            // value fails the book.
            if (jsonObjectBook.has("page_quiz"))
                book.setPage_quiz(Integer.parseInt(jsonObjectBook.getString("page_quiz")));
            if (jsonObjectBook.has("all_quiz"))
                book.setAll_quiz(Integer.parseInt(jsonObjectBook.getString("all_quiz")));
            if (jsonObjectBook.has("en_type"))
                book.setEn_type(jsonObjectBook.getString("en_type"));

            jsonPageList = jsonObjectBook.getJSONArray("pages");
            // One entry is reserved for the chat content. An empty "pages" array gives page_count
            // -1, and the lookup at index -1 then throws, so the result is null.
            book.setPage_count(jsonPageList.length() - 1);
            for (int i = 0; i < jsonPageList.length() - 1; i++) {
                EV_Page page = extractPage(jsonPageList.getJSONObject(i));
                if (page == null) {
                    return null;
                } else {
                    pageList.add(page);
                }
            }
            book.setPageList(pageList);
            // Unlike the pages, a null result here is stored as is and does not fail the book.
            book.setTotalChatContent(EV_BookTools.extractPage(jsonPageList.getJSONObject(jsonPageList.length() - 1)));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return book;
    }

    /**
     * A page needs a numeric "page", a "page_pic", a "contexts" array with at least one entry, and
     * either page_text or page_text_arr. The optional text arrays are copied into String arrays.
     * When missing, each is set to null, except page_text_audio_arr, which is then never set.
     */
    public static EV_Page extractPage(JSONObject jsonPage) {
        JSONArray jsonPageContextList = null;
        EV_Page page = new EV_Page();
        List<EV_ContextQuestion> listContextQuestion = new ArrayList<EV_ContextQuestion>();
        List<EV_PageContext> listEV_PageContext = new ArrayList<EV_PageContext>();
        EV_PageContext pageContext = null;
        try {
            // The page number is read first so that every context and question built below records
            // which page it belongs to.
            int page_no = Integer.parseInt(jsonPage.getString("page"));
            page.setPageNo(page_no);
            if (jsonPage.has("page_text"))
                page.setPageText(jsonPage.getString("page_text"));
            else page.setPageText(null);
            if (jsonPage.has("page_text_audio"))
                page.setPageTextAudio(jsonPage.getString("page_text_audio"));
            if (jsonPage.has("page_text_arr")) {
                JSONArray jsonPageTextArray = jsonPage.getJSONArray("page_text_arr");
                String[] page_text_arr = new String[jsonPageTextArray.length()];
                for (int j = 0; j < jsonPageTextArray.length(); j++) {
                    page_text_arr[j] = jsonPageTextArray.getString(j);
                }
                page.setPageTextArray(page_text_arr);
            } else {
                page.setPageTextArray(null);
            }
            if (jsonPage.has("page_text_audio_arr")) {
                JSONArray jsonPageTextAudioArray = jsonPage.getJSONArray("page_text_audio_arr");
                String[] page_text_audio_arr = new String[jsonPageTextAudioArray.length()];
                for (int j = 0; j < jsonPageTextAudioArray.length(); j++) {
                    page_text_audio_arr[j] = jsonPageTextAudioArray.getString(j);
                }
                page.setPageTextAudioArray(page_text_audio_arr);
            }
            if (jsonPage.has("page_text_cn_arr")) {
                JSONArray jsonPageTextCnArray = jsonPage.getJSONArray("page_text_cn_arr");
                String[] page_text_cn_arr = new String[jsonPageTextCnArray.length()];
                for (int j = 0; j < jsonPageTextCnArray.length(); j++) {
                    page_text_cn_arr[j] = jsonPageTextCnArray.getString(j);
                }
                page.setPageTextArrayCN(page_text_cn_arr);
            } else
                page.setPageTextArrayCN(null);

            if (jsonPage.has("page_text_cn_audio_arr")) {
                JSONArray jsonPageTextCnAudioArray = jsonPage.getJSONArray("page_text_cn_audio_arr");
                String[] page_text_cn_audio_arr = new String[jsonPageTextCnAudioArray.length()];
                for (int j = 0; j < jsonPageTextCnAudioArray.length(); j++) {
                    page_text_cn_audio_arr[j] = jsonPageTextCnAudioArray.getString(j);
                }
                page.setPageTextAudioArrayCN(page_text_cn_audio_arr);
            } else
                page.setPageTextAudioArrayCN(null);

            // Rejects a page with no usable text, meaning an empty or absent page_text and no
            // page_text_arr. A zero-length page_text_arr still passes, because only null is
            // tested.
            if (Util.stringIsEmpty(page.getPageText()) && page.getPageTextArray() == null)
                return null;
            page.setPagePic(jsonPage.getString("page_pic"));
            jsonPageContextList = jsonPage.getJSONArray("contexts");
            // A context that fails to parse is added as a null entry instead of failing the page.
            // Only a "contexts" array with zero entries makes the page null.
            for (int i = 0; i < jsonPageContextList.length(); i++) {
                pageContext = extractPageContext(jsonPageContextList.getJSONObject(i), page_no);
                listEV_PageContext.add(pageContext);
            }
            if (listEV_PageContext.size() <= 0) {
                return null;
            }
            page.setListPageContexts(listEV_PageContext);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return page;
    }

    /**
     * Takes raw JSON text and uses a narrower schema. page_text and page_text_audio are required,
     * the text arrays are ignored, and an empty "contexts" array gives a page with an empty list
     * rather than null.
     */
    public static EV_Page extractPage(String strData) {
        JSONArray jsonPageContextList = null;
        EV_Page page = new EV_Page();
        List<EV_PageContext> listEV_PageContext = new ArrayList<EV_PageContext>();
        EV_PageContext pageContext = null;
        List<EV_ContextQuestion> listContextQuestion = new ArrayList<EV_ContextQuestion>();
        try {
            JSONObject jsonPage = new JSONObject(strData);
            int page_no = Integer.parseInt(jsonPage.getString("page"));
            page.setPageNo(page_no);
            page.setPageText(jsonPage.getString("page_text"));
            page.setPageTextAudio(jsonPage.getString("page_text_audio"));
            page.setPagePic(jsonPage.getString("page_pic"));
            jsonPageContextList = jsonPage.getJSONArray("contexts");
            for (int i = 0; i < jsonPageContextList.length(); i++) {
                pageContext = extractPageContext(jsonPageContextList.getJSONObject(i), page_no);
                listEV_PageContext.add(pageContext);
            }
            page.setListPageContexts(listEV_PageContext);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return page;
    }

    /**
     * All five string keys are required. "word_pos" is parsed by extractBaseGrid, whose list is an
     * ArrayList, so the cast holds. Position text that does not split into corner pairs stores
     * null, while a failed number parse makes the whole keyword null.
     */
    public static EV_KeyWord extractKeyWord(JSONObject jsonKeyWord) {
        EV_KeyWord keyWord = new EV_KeyWord();
        try {
            keyWord.setW_id(jsonKeyWord.getString("w_id"));
            keyWord.setW_no(jsonKeyWord.getString("w_no"));
            keyWord.setWord(jsonKeyWord.getString("word"));
            keyWord.setWord_audio(jsonKeyWord.getString("word_audio"));
            keyWord.setWord_pic(jsonKeyWord.getString("word_pic"));
            // extractBaseGrid returns null for malformed pairs, and a null passes through the cast
            // unchanged.
            keyWord.setWord_pos((ArrayList<BaseGrid>) extractBaseGrid(jsonKeyWord.getString("word_pos")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return keyWord;
    }

    /**
     * Requires "context", a "context_tips_audio" array, a numeric-string "order" and a "qas"
     * array; "context_tips" is optional. The same variable holds the tips-audio array first and
     * then the questions array. A question that fails to parse is added as a null entry.
     */
    public static EV_PageContext extractPageContext(JSONObject jsonPageContext, int context_belong_page) {
        JSONArray jsonQuestionList = null;
        EV_PageContext pageContext = new EV_PageContext();
        pageContext.setCtxBelongPage(context_belong_page);
        List<EV_ContextQuestion> listContextQuestion = new ArrayList<EV_ContextQuestion>();
        try {
            pageContext.setContextString(jsonPageContext.getString("context"));
            jsonQuestionList = jsonPageContext.getJSONArray("context_tips_audio");
            // An empty tips-audio array is stored as null, so callers see null rather than a
            // zero-length array.
            if (jsonQuestionList != null && jsonQuestionList.length() > 0) {
                String[] array = new String[jsonQuestionList.length()];
                for (int k = 0; k < array.length; k++) {
                    array[k] = jsonQuestionList.getString(k);
                }
                pageContext.setContextAudioUrl(array);
            } else
                pageContext.setContextAudioUrl(null);
            pageContext.setOrder(Integer.parseInt(jsonPageContext.getString("order")));
            if (jsonPageContext.has("context_tips"))
                pageContext.setCtxContextQuestionTips(jsonPageContext.getString("context_tips"));
            jsonQuestionList = jsonPageContext.getJSONArray("qas");
            for (int i = 0; i < jsonQuestionList.length(); i++) {
                listContextQuestion.add(extractContextQuestion(jsonQuestionList.getJSONObject(i), context_belong_page));
            }
            pageContext.setListContextQuestion(listContextQuestion);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pageContext;
    }

    /**
     * Same as the JSONObject version, but it parses raw text and ignores "context_tips".
     */
    public static EV_PageContext extractPageContext(String strData, int context_belong_page) {
        JSONArray jsonQuestionList = null;
        List<EV_ContextQuestion> listContextQuestion = new ArrayList<EV_ContextQuestion>();
        EV_PageContext pageContext = new EV_PageContext();
        pageContext.setCtxBelongPage(context_belong_page);
        try {
            JSONObject jsonPageContext = new JSONObject(strData);
            pageContext.setContextString(jsonPageContext.getString("context"));
            jsonQuestionList = jsonPageContext.getJSONArray("context_tips_audio");
            if (jsonQuestionList != null && jsonQuestionList.length() > 0) {
                String[] array = new String[jsonQuestionList.length()];
                for (int k = 0; k < array.length; k++) {
                    array[k] = jsonQuestionList.getString(k);
                }
                pageContext.setContextAudioUrl(array);
            } else
                pageContext.setContextAudioUrl(null);
            pageContext.setOrder(Integer.parseInt(jsonPageContext.getString("order")));
            jsonQuestionList = jsonPageContext.getJSONArray("qas");
            for (int i = 0; i < jsonQuestionList.length(); i++) {
                listContextQuestion.add(extractContextQuestion(jsonQuestionList.getJSONObject(i), context_belong_page));
            }
            pageContext.setListContextQuestion(listContextQuestion);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pageContext;
    }

    /**
     * Each entry of "g_questions" goes through extractGridQuestion, which never returns null. Only
     * a missing array, a missing "g_postion" or a bad coordinate number makes this method return
     * null.
     */
    public static PageGrid extractPageGrid(JSONObject jasonPageGrid) {
        JSONArray jsonGridQuestionArray = null;
        List<GridQuestion> pageGridQuestionList = new ArrayList<GridQuestion>();
        PageGrid pageGrid = new PageGrid();
        try {
            jsonGridQuestionArray = jasonPageGrid.getJSONArray("g_questions");
            for (int i = 0; i < jsonGridQuestionArray.length(); i++) {
                pageGridQuestionList.add(extractGridQuestion(jsonGridQuestionArray.getJSONObject(i)));
            }
            pageGrid.setListGridQuestion(pageGridQuestionList);
            pageGrid.setGirdField(extractBaseGrid(jasonPageGrid.getString("g_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pageGrid;
    }

    /**
     * Same as the JSONObject version, after parsing the text.
     */
    public static PageGrid extractPageGrid(String strData) {
        JSONArray jsonGridQuestionArray = null;
        List<GridQuestion> pageGridQuestionList = new ArrayList<GridQuestion>();
        PageGrid pageGrid = new PageGrid();
        try {
            JSONObject jasonPageGrid = new JSONObject(strData);
            jsonGridQuestionArray = jasonPageGrid.getJSONArray("g_questions");
            for (int i = 0; i < jsonGridQuestionArray.length(); i++) {
                pageGridQuestionList.add(extractGridQuestion(jsonGridQuestionArray.getJSONObject(i)));
            }
            pageGrid.setListGridQuestion(pageGridQuestionList);
            pageGrid.setGirdField(extractBaseGrid(jasonPageGrid.getString("g_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pageGrid;
    }

    /**
     * All four keys are required. "p_postion" is turned into grids by extractBaseGrid, and a
     * NumberFormatException from that parse makes the result null.
     */
    public static PagePoint extractPagePoint(JSONObject jasonPagePoint) {
        PagePoint pagePoint = new PagePoint();
        try {
            pagePoint.setQuestString(jasonPagePoint.getString("p_ques"));
            pagePoint.setQuestAudioUrl(jasonPagePoint.getString("p_ques_audio"));
            pagePoint.setQuestionNo(jasonPagePoint.getInt("p_ques_no"));
            pagePoint.setGirdField(extractBaseGrid(jasonPagePoint.getString("p_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pagePoint;
    }

    /**
     * Same as the JSONObject version, after parsing the text.
     */
    public static PagePoint extractPagePoint(String strData) {
        PagePoint pagePoint = new PagePoint();
        try {
            JSONObject jasonPagePoint = new JSONObject(strData);
            pagePoint.setQuestString(jasonPagePoint.getString("p_ques"));
            pagePoint.setQuestAudioUrl(jasonPagePoint.getString("p_ques_audio"));
            pagePoint.setQuestionNo(jasonPagePoint.getInt("p_ques_no"));
            pagePoint.setGirdField(extractBaseGrid(jasonPagePoint.getString("p_postion")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return pagePoint;
    }

    /**
     * Logs every question's JSON at error level. A missing "question" returns null without an
     * exception. The audio, id, q_no, tips and both answer arrays are required, while keyword and
     * relation are optional. An empty answer array is stored as null.
     */
    public static EV_ContextQuestion extractContextQuestion(JSONObject jsonContextQuestion, int context_question_belong_page) {
        EV_ContextQuestion contextQuestion = new EV_ContextQuestion();
        contextQuestion.setCtxQuestionBelongPage(context_question_belong_page);
        JSONArray jsonAnswers = null;
        List<Answer> listAnswer = new ArrayList<Answer>();
        Log.e(TAG, "_______jSON:" + jsonContextQuestion.toString());
        try {
            if (jsonContextQuestion.has("question")) {
                contextQuestion.setCtxQuestionString(jsonContextQuestion.getString("question"));
            } else return null;
            contextQuestion.setCtxQuestionAudioUrl(jsonContextQuestion.getString("question_audio"));
            contextQuestion.setCtxQuestionId(jsonContextQuestion.getString("id"));
            contextQuestion.setCtxQuestionNo(Integer.parseInt(jsonContextQuestion.getString("q_no")));
            contextQuestion.setCtxQuestionTipsPic(jsonContextQuestion.getString("tips_pic"));
            contextQuestion.setCtxQuestionTipsString(jsonContextQuestion.getString("tips_text"));
            if (jsonContextQuestion.has("keyword"))
                contextQuestion.setCtxQuestionKeyword(jsonContextQuestion.getString("keyword"));
            if (jsonContextQuestion.has("relation")) {
                // An empty relation becomes -1, and "2" becomes 2. When the key is absent the
                // setter is not called, so the value stays at the object's default.
                if (Util.stringIsEmpty(jsonContextQuestion.getString("relation"))) {
                    contextQuestion.setCtxQuestionRelation(-1);
                } else {
                    contextQuestion.setCtxQuestionRelation(Integer.parseInt(jsonContextQuestion.getString("relation")));
                }
            }


            jsonAnswers = jsonContextQuestion.getJSONArray("answer_list");

            if (jsonAnswers != null && jsonAnswers.length() > 0) {
                String[] array = new String[jsonAnswers.length()];
                for (int k = 0; k < array.length; k++) {
                    array[k] = jsonAnswers.getString(k);
                }
                contextQuestion.setCtxQuestionAnswerList(array);
            } else
                contextQuestion.setCtxQuestionAnswerList(null);

            JSONArray jsonAnswerAudios = null;
            jsonAnswerAudios = jsonContextQuestion.getJSONArray("answer_audio_list");
            if (jsonAnswerAudios != null && jsonAnswerAudios.length() > 0) {
                String[] array = new String[jsonAnswerAudios.length()];
                for (int k = 0; k < array.length; k++) {
                    array[k] = jsonAnswerAudios.getString(k);
                }
                contextQuestion.setCtxQuestionAudioAnswerList(array);
            } else
                contextQuestion.setCtxQuestionAudioAnswerList(null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return contextQuestion;
    }

    /**
     * Uses a different schema from the JSONObject version. It reads a single answer and answer
     * audio plus "role_type" instead of answer lists, reads q_no with getInt, and does not set the
     * owning page.
     */
    public static EV_ContextQuestion extractContextQuestion(String strData) {
        List<Answer> listAnswer = new ArrayList<Answer>();
        EV_ContextQuestion contextQuestion = new EV_ContextQuestion();
        try {
            JSONObject jsonContextQuestion = new JSONObject(strData);
            contextQuestion.setCtxQuestionString(jsonContextQuestion.getString("question"));
            contextQuestion.setCtxQuestionAudioUrl(jsonContextQuestion.getString("question_audio"));
            contextQuestion.setCtxQuestionId(jsonContextQuestion.getString("id"));
            contextQuestion.setCtxQuestionNo(jsonContextQuestion.getInt("q_no"));
            contextQuestion.setCtxQuestionRoleType(jsonContextQuestion.getInt("role_type"));
            contextQuestion.setCtxQuestionAnswer(jsonContextQuestion.getString("answer"));
            contextQuestion.setCtxQuestionAnswerAudio(jsonContextQuestion.getString("answer_audio"));

            contextQuestion.setCtxQuestionTipsPic(jsonContextQuestion.getString("tips_pic"));
            contextQuestion.setCtxQuestionTipsString(jsonContextQuestion.getString("tips_text"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return contextQuestion;
    }

    /**
     * Never returns null. A missing key stops the reads silently, and the object keeps only the
     * fields set before that key.
     */
    public static GridQuestion extractGridQuestion(JSONObject jsonGridQuestion) {
        GridQuestion gridQuestion = new GridQuestion();
        try {
            gridQuestion.setQuestionString(jsonGridQuestion.getString("g_ques"));
            gridQuestion.setQuestionAudioUrl(jsonGridQuestion.getString("g_ques_audio"));
            gridQuestion.setQuestionNo(jsonGridQuestion.getInt("g_ques_no"));
        } catch (JSONException e) {
        }
        return gridQuestion;
    }

    /**
     * Logs the raw text, then behaves like the JSONObject version, returning a partly filled
     * object on any JSON error.
     */
    public static GridQuestion extractGridQuestion(String strData) {
        Log.i(TAG, "extractGridQuestion:" + strData);
        GridQuestion gridQuestion = new GridQuestion();
        try {
            JSONObject jsonGridQuestion = new JSONObject(strData);
            gridQuestion.setQuestionString(jsonGridQuestion.getString("g_ques"));
            gridQuestion.setQuestionAudioUrl(jsonGridQuestion.getString("g_ques_audio"));
            gridQuestion.setQuestionNo(jsonGridQuestion.getInt("g_ques_no"));
        } catch (JSONException e) {
        }
        return gridQuestion;
    }

    /**
     * Scans the position text character by character. Digits and commas are kept, ")(" becomes "*"
     * between a grid's two corners, and "] " or "][" becomes ";" between grids; all other
     * characters are dropped. Example: "[(1,2)(3,4)] [(5,6)(7,8)]" becomes "1,2*3,4;5,6*7,8". That
     * yields two grids: (1,2)-(3,4) and (5,6)-(7,8).
     */
    public static List<BaseGrid> extractBaseGrid(String baseGrid) {
        List<BaseGrid> listBaseGrid = new ArrayList<BaseGrid>();
        String baseStr = "";
        int i = 0;
        for (; i < baseGrid.length(); ) {
            if (((baseGrid.charAt(i) >= '0') && (baseGrid.charAt(i) <= '9')) || baseGrid.charAt(i) == ',') {
                baseStr += baseGrid.charAt(i);
                i++;
            } else if (baseGrid.charAt(i) == ')' && i + 1 < baseGrid.length() && baseGrid.charAt(i + 1) == '(') {
                baseStr += "*";
                // Skips both characters of the pair, so the "(" that opens the second corner is
                // never seen on its own.
                i += 2;
            } else if (baseGrid.charAt(i) == ']' && i + 1 < baseGrid.length() && (baseGrid.charAt(i + 1) == ' ' || baseGrid.charAt(i + 1) == '[')) {
                baseStr += ";";
                // Skips the following space or "[", so the next grid starts cleanly after the ";".
                i += 2;
            } else {
                i++;
            }
        }
        // Every grid must contain exactly one "*", otherwise the whole list is null. An empty
        // input reduces to "", which splits into one piece with no "*", so it also gives null.
        String[] baseArratyStr = baseStr.split(";");
        for (String str : baseArratyStr) {
            String[] pointStrs = str.toString().split("\\*");
            if (pointStrs.length != 2) {
                return null;
            }
            Point left_X_Y = new Point();
            // Only digits survive the scan, so a minus sign is lost and "(-1,2)" is read as x 1. A
            // NumberFormatException here is not caught in this method and reaches the caller.
            String[] LxArray = pointStrs[0].split("\\,");
            left_X_Y.set(Integer.parseInt(LxArray[0]), Integer.parseInt(LxArray[1]));
            Point Right_X_Y = new Point();
            String[] RyArray = pointStrs[1].split("\\,");
            Right_X_Y.set(Integer.parseInt(RyArray[0]), Integer.parseInt(RyArray[1]));
            BaseGrid grid = new BaseGrid();
            grid.setLx(left_X_Y);
            grid.setRy(Right_X_Y);
            listBaseGrid.add(grid);
        }
        return listBaseGrid;
    }

    /**
     * Returns true as soon as the point lies in any grid of the list. A null or empty list, or a
     * null point, logs and returns false.
     */
    public static boolean isBelongGrid(Point point, List<BaseGrid> listBaseGrid) {
        if (listBaseGrid == null || listBaseGrid.isEmpty() || point == null) {
            Log.i(TAG, "isBelongGrid input error");
            return false;
        }
        for (int i = 0; i < listBaseGrid.size(); i++) {
            if (isBelongBaseGrid(point, listBaseGrid.get(i)))
                return true;
        }
        return false;
    }

    /**
     * All four bounds are inclusive, unlike the one-past right and bottom of getBaseGridRect. Grid
     * (0,0)-(9,9) contains (9,9) but not (10,0). If a grid has Lx greater than Ry on an axis, no
     * point matches it.
     */
    public static boolean isBelongBaseGrid(Point point, BaseGrid baseGrid) {
        if (point.x >= baseGrid.getLx().x && point.x <= baseGrid.getRy().x &&
                point.y >= baseGrid.getLx().y && point.y <= baseGrid.getRy().y)
            return true;
        else
            return false;
    }

    /**
     * "age_name" and "age_id" are both required; either missing gives null. Success is logged at
     * error level.
     */
    public static AgeLevel extractAge(JSONObject jsonAgeLevel) {
        AgeLevel ageLevel = new AgeLevel();
        try {
            ageLevel.setAgeName(jsonAgeLevel.getString("age_name"));
            ageLevel.setAgeId(jsonAgeLevel.getInt("age_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        Log.e(TAG, "ageLevel name:" + ageLevel.getAgeName() + " age id:" + ageLevel.getAgeId());
        return ageLevel;
    }

    /**
     * "series_name" and "series_id" are both required; either missing gives null.
     */
    public static SerialClass extractSerialClass(JSONObject jsonSerialClass) {
        SerialClass serialClass = new SerialClass();
        try {
            serialClass.setSeriesName(jsonSerialClass.getString("series_name"));
            serialClass.setSeriesId(jsonSerialClass.getInt("series_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        Log.e(TAG, "SerialClass name:" + serialClass.getSeriesName() + " id:" + serialClass.getSeriesId());
        return serialClass;
    }

    /**
     * Requires both an "age" and a "series" array; if either is missing, the result is null.
     * Entries that fail to parse are added as null items.
     */
    public static BookCategary extractBookCategary(String strData) {
        JSONArray jsonAgeArray = null;
        JSONObject jsonObject = null;
        BookCategary bookCategary = new BookCategary();
        List<AgeLevel> listAge = new ArrayList<AgeLevel>();
        List<SerialClass> listSerialClass = new ArrayList<SerialClass>();
        JSONArray jsonSeriesArray = null;
        try {
            jsonObject = new JSONObject(strData);
            jsonAgeArray = jsonObject.getJSONArray("age");
            for (int i = 0; i < jsonAgeArray.length(); i++) {
                listAge.add(extractAge(jsonAgeArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        // The text is parsed a second time to reach the "series" array.
        try {
            jsonSeriesArray = new JSONObject(strData).getJSONArray("series");
            for (int i = 0; i < jsonSeriesArray.length(); i++) {
                listSerialClass.add(extractSerialClass(jsonSeriesArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        bookCategary.setListAgeLevel(listAge);
        bookCategary.setListSeriesClass(listSerialClass);
        return bookCategary;
    }

    /**
     * Converts every message in the array, or returns null if any message lacks a required key.
     * "receiverId" is read only when messageType is 1, so other types may omit it.
     */
    public static List<UserMessage> extractMessages(JSONArray jsonsMessages) {
        List<UserMessage> messages = new ArrayList<UserMessage>();
        try {
            for (int i = 0; i < jsonsMessages.length(); i++) {
                UserMessage message = new UserMessage();
                JSONObject jsonsMessage = jsonsMessages.getJSONObject(i);
                message.mMsgType = jsonsMessage.getInt("messageType");
                message.mMsgCreateTime = jsonsMessage.getLong("createTime");
                message.mMsgContent = jsonsMessage.getString("content");
                message.mIsRead = jsonsMessage.getInt("isRead");
                message.mMsgId = jsonsMessage.getString("messageId");
                if (message.mMsgType == 1) {
                    message.mReceiverId = jsonsMessage.getString("receiverId");
                }
                message.mSubType = jsonsMessage.getInt("subType");
                message.mToAll = jsonsMessage.getInt("toAll");
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return messages;
    }

    /**
     * Unlike the String version, this one never returns null. A missing array leaves its list
     * empty, and an error partway through keeps the entries already added. The series array is
     * read from the key "serial", not "series".
     */
    public static BookCategary extractBookCategary(JSONObject jsonObject) {
        JSONArray jsonAgeArray = null;
        EV_Book book = new EV_Book();
        BookCategary bookCategary = new BookCategary();
        List<AgeLevel> listAge = new ArrayList<AgeLevel>();
        List<SerialClass> listSerialClass = new ArrayList<SerialClass>();
        try {
            jsonAgeArray = jsonObject.getJSONArray("age");
            for (int i = 0; i < jsonAgeArray.length(); i++) {
                listAge.add(extractAge(jsonAgeArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray jsonSeriesArray = jsonObject.getJSONArray("serial");
            for (int i = 0; i < jsonSeriesArray.length(); i++) {
                listSerialClass.add(extractSerialClass(jsonSeriesArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        bookCategary.setListAgeLevel(listAge);
        bookCategary.setListSeriesClass(listSerialClass);
        return bookCategary;
    }

    /**
     * Reads a flat JSON object of string pairs by text, not with a JSON parser. The first and last
     * characters are cut off and every double quote is removed. What remains is split on commas
     * and then on colons. Example: {"apple":"a p l","dog":"d"} gives the items (apple, a p l) and
     * (dog, d). The input needs at least two characters for the cut.
     */
    public static AsrDict extractAsrDict(String strData) {
        AsrDict asrDict = new AsrDict();
        strData = strData.substring(1, strData.length() - 1).replace("\"", "");
        Log.e(TAG, "extractAsrDict:" + strData);
        // An empty object such as "{}" reduces to an empty string and yields null.
        if (Util.stringIsEmpty(strData))
            return null;
        String[] entryArray = strData.split(",");
        if (entryArray.length < 1) {
            return null;
        }
        List<AsrDict.Item> listItem = new ArrayList<AsrDict.Item>();
        for (int i = 0; i < entryArray.length; i++) {
            String[] keyValue = entryArray[i].split(":");
            // Only entries that split into exactly two parts are kept. A key or value containing a
            // colon is dropped, and one containing a comma is split across entries.
            if (keyValue.length > 1 && keyValue.length <= 2) {
                listItem.add(new AsrDict.Item(keyValue[0], keyValue[1]));
            }
        }
        asrDict.setWordList(listItem);
        return asrDict;
    }
}
