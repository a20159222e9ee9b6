/*
 * Converts chat emotions between three forms and supplies the picker grids for them. Bracketed
 * names typed by users become codes of the form appkefu_fNNN through EMOTION_MAP. Codes become
 * ImageSpans in a Spannable for display, and codes turn back into resource text. These conversions
 * are static; the instance, a lazy singleton kept until release, builds a table of drawable ids
 * and five GridView pages from it. EMOTION_MAP is filled when the class initializes, so
 * BaseActivity.current must be set before any member of this class is first used.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lanveria.customer.service.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情管理类
 */
public class EmotionPanel {

	/**
	 * Shared instance created by getInstance and dropped by release; it keeps the Context from the
	 * call that created it.
	 */
	private static EmotionPanel instance;

	/**
	 * Factory shared by buildSpannable to wrap plain text in a mutable Spannable that spans can be
	 * added to.
	 */
	private static final Spannable.Factory SPANNABLE_FACTORY = Spannable.Factory
			.getInstance();

	/**
	 * 表情map
	 */
	public static Map<String, String> EMOTION_MAP = new EmotionNameMap();

	/**
	 * 第一页表情list
	 */
	private List<Map<String, Integer>> page1Items;

	/**
	 * 第二页表情list
	 */
	private List<Map<String, Integer>> page2Items;

	/**
	 * 第三页表情list
	 */
	private List<Map<String, Integer>> page3Items;

	/**
	 * 第四页表情list
	 */
	private List<Map<String, Integer>> page4Items;

	/**
	 * 第五页表情list
	 */
	private List<Map<String, Integer>> page5Items;

	/**
	 * GridView数据
	 */
	private ArrayList<GridView> gridViews;

	/**
	 * 表情GridView
	 */
	private GridView gridView1;

	/**
	 * 表情GridView
	 */
	private GridView gridView2;

	/**
	 * 表情GridView
	 */
	private GridView gridView3;

	/**
	 * 表情GridView
	 */
	private GridView gridView4;

	/**
	 * 表情GridView
	 */
	private GridView gridView5;

	/**
	 * 表情资源id
	 */
	public int[] emotionIds;

	/**
	 * Context used for inflating and for resources; initViews also casts it to
	 * AdapterView.OnItemClickListener, so it must implement that interface.
	 */
	private Context context;

	/**
	 * 表情文字到表情代码的映射
	 */
	static class EmotionNameMap extends HashMap<String, String> {
		/**
		 * Field initializers run before the constructor body, so this context is ready when the
		 * loop below reads string resources; a null BaseActivity.current throws here, during class
		 * initialization.
		 */
		private Context context = BaseActivity.current.getApplicationContext();

		public EmotionNameMap() {
			String packageName = context.getPackageName();
			// Maps the text of string resources lanveria_kefu_emotion_1 to _90 to codes. For example,
			// i = 7 gives "appkefu_f007" and i = 45 gives "appkefu_f045". Every one of those
			// resources must exist, or getString throws. If two resources share the same text, the
			// later index wins.
			for (int i = 1; i < 91; i++) {
				// Keys come from the string resources of the locale active when the class
				// initializes; the map is built once, so a later locale change does not rebuild
				// it.
				put(context
						.getResources()
						.getString(
								context.getResources().getIdentifier(
										"lanveria_kefu_emotion_" + i, "string",
										packageName)),
						"appkefu_f0" + (i < 10 ? "0" : "").trim() + i);
			}
		}
	}

	public EmotionPanel(Context appContext) {
		this.context = appContext;
		// Ninety-five drawable ids laid out as five picker pages. Four pages hold twenty faces
		// plus a delete button at index 20, 41, 62 and 83, and the last page holds faces f081 to
		// f090 plus a delete button at index 94. The page getters slice this array by those same
		// bounds, so adding or removing entries here means changing their ranges too.
		emotionIds = new int[] {
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f001"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f002"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f003"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f004"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f005"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f006"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f007"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f008"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f009"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f010"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f011"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f012"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f013"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f014"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f015"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f016"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f017"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f018"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f019"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f020"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_del_btn_nor"),

				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f021"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f022"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f023"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f024"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f025"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f026"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f027"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f028"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f029"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f030"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f031"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f032"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f033"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f034"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f035"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f036"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f037"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f038"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f039"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f040"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_del_btn_nor"),

				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f041"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f042"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f043"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f044"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f045"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f046"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f047"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f048"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f049"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f050"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f051"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f052"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f053"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f054"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f055"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f056"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f057"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f058"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f059"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f060"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_del_btn_nor"),

				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f061"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f062"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f063"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f064"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f065"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f066"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f067"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f068"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f069"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f070"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f071"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f072"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f073"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f074"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f075"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f076"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f077"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f078"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f079"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f080"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_del_btn_nor"),

				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f081"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f082"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f083"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f084"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f085"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f086"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f087"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f088"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f089"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_f090"),
				ResourceHelper.getInstance(context).getDrawableId(
						"appkefu_del_btn_nor") };
		this.context = appContext;
		// initViews must come after emotionIds is filled, because the page getters it calls read
		// that array.
		initViews();
	}

	/**
	 * Wraps the text and adds image spans for every code it contains; the Spannable is returned
	 * whether or not any code was found.
	 */
	public static Spannable buildSpannable(Context context, CharSequence text) {
		Spannable spannable = SPANNABLE_FACTORY
				.newSpannable(text);
		applyEmotionSpans(context, spannable);
		return spannable;
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static EmotionPanel getInstance(Context context) {
		// Only the first call's context is used; later calls get the same panel, with their
		// argument ignored until release clears it. The first call inflates views and sets
		// listeners, so its context must implement the item click listener.
		if (instance == null) {
			instance = new EmotionPanel(context);
		}
		return instance;
	}

	/**
	 * Replaces bracketed emotion names with their codes, ignoring case. The
	 * matched text, brackets included, is the lookup key, so EMOTION_MAP keys must carry the
	 * brackets to be found. The matcher keeps scanning the original string while text is
	 * rewritten. String.replace swaps every occurrence of a name at once, so a repeated name is
	 * fully handled on its first match. A null text throws.
	 */
	public static String convertNamesToCodes(Context context, String text) {
		// 正则表达式规则，方括号内为字母e、汉字、数字或*
		String regex = "\\[[e\u4e00-\u9fa5\\d*]+\\]";
		// The character class allows the letter e, CJK ideographs from U+4E00 to U+9FA5, digits
		// and asterisks, and CASE_INSENSITIVE also admits E. For example [e12] matches while [ab]
		// does not, so a name like that is left as typed.
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		for (; m.find();) {
			// 取出括号内的昵称
			String str_name = m.group();
			// 如果没有在EMOTION_MAP中找到，则不替换
			if (m.start() < 0) {
				continue;
			} else {
				String code = EMOTION_MAP.get(str_name);
				if (code != null){
					text = text.replace(str_name, code);
				}
			}
		}
		return text;
	}
	
	
	/**
	 * Scans for codes appkefu_f000 to appkefu_f099 and appkefu_f100 to appkefu_f105 and gives each
	 * match an ImageSpan of the drawable with that name. Image spans lying wholly inside a match
	 * are removed first, so calling this again refreshes them instead of stacking copies. Once a
	 * span reaching outside the match is met, no new span is added there. Returns true only when
	 * at least one new span was set.
	 */
	public static boolean applyEmotionSpans(Context context,Spannable spannable) {
		boolean hasEmotion = false;
		Matcher m = Pattern.compile("appkefu_f0[0-9]{2}|appkefu_f10[0-5]", Pattern.CASE_INSENSITIVE).matcher(spannable);
		for (; m.find();) {
			boolean hasSpan = false;
			for (ImageSpan span : spannable.getSpans(
					m.start(), m.end(), ImageSpan.class)) {
				if ((spannable.getSpanStart(span) >= m.start())
						&& (spannable.getSpanEnd(span) <= m.end())) {
					spannable.removeSpan(span);
				} else {
					hasSpan = true;
					break;
				}
			}
			if (!hasSpan) {
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code out of the
				// image span.
				spannable
						.setSpan(
								new ImageSpan(
										context,
										ResourceHelper
												.getInstance(context)
												.getDrawableId(
														m.group())),
								m.start(), m.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				hasEmotion = true;
			}
		}
		return hasEmotion;
	}

	/**
	 * 将appkefu_f0xx替换成对应的表情文字
	 * 
	 * @return
	 */
	public static String convertCodesToText(Context context,String text) {
		// Uses the same code pattern as applyEmotionSpans, so every number from 000 to 105 that
		// appears after appkefu_f is looked up as a lanveria_kefu_emotion_ string and needs one.
		Matcher m = Pattern.compile("appkefu_f0[0-9]{2}|appkefu_f10[0-5]", Pattern.CASE_INSENSITIVE).matcher(text);
		while (m.find()) {
			String str_face = m.group();
			if (m.start() < 0) {
				continue;
			} else {
				// "appkefu_f" is nine characters long. So "appkefu_f045" yields "045", which
				// parses as 45 and selects resource lanveria_kefu_emotion_45.
				int idx_face = Integer
						.parseInt(str_face.length() > 0 ? str_face
								.substring(9) : "");
				// A code whose number has no lanveria_kefu_emotion_ string gets id 0 here, and
				// getString then throws Resources.NotFoundException.
				int id = context.getResources().getIdentifier("lanveria_kefu_emotion_"+idx_face,
						"string", context.getPackageName());
				// String.replace swaps every copy of this code at once, so later matches of the
				// same code in the original text replace nothing.
				text = text.replace(str_face, context.getResources().getString(id));
			}
		}
		return text;
	}

	/**
	 * 释放资源
	 */
	public static void release() {
		// After this, the next getInstance builds a fresh panel, with new views and the next
		// caller's context; the old panel's grids are not touched here.
		if (instance != null)
			instance = null;
	}

	/**
	 * 初始化表情
	 */
	private void initViews() {
		// Inflates five independent copies of the same grid layout, one per page, in the order
		// they are added to gridViews.
		gridViews = new ArrayList<GridView>();
		LayoutInflater inflater = LayoutInflater.from(context);
		gridView1 = (GridView) inflater.inflate(ResourceHelper.getInstance(context)
				.getLayoutId("lanveria_kefu_emotion_gridview"), null);
		// A ColorDrawable of color 0 is fully transparent, so pressing a cell shows no selector
		// highlight.
		gridView1.setSelector(new ColorDrawable(0));
		gridView2 = (GridView) inflater.inflate(ResourceHelper.getInstance(context)
				.getLayoutId("lanveria_kefu_emotion_gridview"), null);
		gridView2.setSelector(new ColorDrawable(0));
		gridView3 = (GridView) inflater.inflate(ResourceHelper.getInstance(context)
				.getLayoutId("lanveria_kefu_emotion_gridview"), null);
		gridView3.setSelector(new ColorDrawable(0));
		gridView4 = (GridView) inflater.inflate(ResourceHelper.getInstance(context)
				.getLayoutId("lanveria_kefu_emotion_gridview"), null);
		gridView4.setSelector(new ColorDrawable(0));
		gridView5 = (GridView) inflater.inflate(ResourceHelper.getInstance(context)
				.getLayoutId("lanveria_kefu_emotion_gridview"), null);
		gridView5.setSelector(new ColorDrawable(0));

		gridViews.add(gridView1);
		gridViews.add(gridView2);
		gridViews.add(gridView3);
		gridViews.add(gridView4);
		gridViews.add(gridView5);
		// Each adapter maps the Integer stored under key image to the single-cell ImageView, which
		// SimpleAdapter shows as a drawable resource.
		SimpleAdapter simpleAdapter = new SimpleAdapter(context,
				getPage1Items(),
				ResourceHelper.getInstance(context)
						.getLayoutId("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { ResourceHelper.getInstance(context)
						.getIdResource("appkefu_emotion_single_imageview") });
		SimpleAdapter simpleAdapter2 = new SimpleAdapter(context,
				getPage2Items(),
				ResourceHelper.getInstance(context)
						.getLayoutId("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { ResourceHelper.getInstance(context)
						.getIdResource("appkefu_emotion_single_imageview") });
		SimpleAdapter simpleAdapter3 = new SimpleAdapter(context,
				getPage3Items(),
				ResourceHelper.getInstance(context)
						.getLayoutId("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { ResourceHelper.getInstance(context)
						.getIdResource("appkefu_emotion_single_imageview") });
		SimpleAdapter simpleAdapter4 = new SimpleAdapter(context,
				getPage4Items(),
				ResourceHelper.getInstance(context)
						.getLayoutId("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { ResourceHelper.getInstance(context)
						.getIdResource("appkefu_emotion_single_imageview") });
		SimpleAdapter simpleAdapter5 = new SimpleAdapter(context,
				getPage5Items(),
				ResourceHelper.getInstance(context)
						.getLayoutId("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { ResourceHelper.getInstance(context)
						.getIdResource("appkefu_emotion_single_imageview") });
		gridView1.setAdapter(simpleAdapter);
		// All five grids share one listener, the context cast here; a context that does not
		// implement OnItemClickListener throws ClassCastException during construction. Positions
		// it receives start at 0 on every page.
		gridView1.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		gridView2.setAdapter(simpleAdapter2);
		gridView2.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		gridView3.setAdapter(simpleAdapter3);
		gridView3.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		gridView4.setAdapter(simpleAdapter4);
		gridView4.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		gridView5.setAdapter(simpleAdapter5);
		gridView5.setOnItemClickListener((AdapterView.OnItemClickListener) context);
	}

	/**
	 * Counts every entry in emotionIds, the five delete-button slots included, giving 95.
	 */
	public int getEmotionCount() {
		return emotionIds.length;
	}

	/**
	 * 获取第1页表情列表
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getPage1Items() {
		// Built once and cached; each cell gets its own map holding a drawable id under key image,
		// the shape SimpleAdapter expects.
		if (page1Items == null) {
			page1Items = new ArrayList<Map<String, Integer>>();
			// Indices 0 to 20: faces f001 to f020 followed by the first delete button.
			for (int i = 0; i < 21; i++) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("image", emotionIds[i]);
				page1Items.add(map);
			}
		}
		return page1Items;
	}

	/**
	 * 获取第2页表情列表
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getPage2Items() {
		if (page2Items == null) {
			page2Items = new ArrayList<Map<String, Integer>>();
			// Indices 21 to 41: faces f021 to f040 and a delete button.
			for (int i = 21; i < 42; i++) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("image", emotionIds[i]);
				page2Items.add(map);
			}
		}
		return page2Items;
	}

	/**
	 * 获取第3页表情列表
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getPage3Items() {
		if (page3Items == null) {
			page3Items = new ArrayList<Map<String, Integer>>();
			// Indices 42 to 62: faces f041 to f060 and a delete button.
			for (int i = 42; i < 63; i++) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("image", emotionIds[i]);
				page3Items.add(map);
			}
		}
		return page3Items;
	}

	/**
	 * 获取第4页表情列表
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getPage4Items() {
		if (page4Items == null) {
			page4Items = new ArrayList<Map<String, Integer>>();
			// Indices 63 to 83: faces f061 to f080 and a delete button.
			for (int i = 63; i < 84; i++) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("image", emotionIds[i]);
				page4Items.add(map);
			}
		}
		return page4Items;
	}

	/**
	 * 获取第5页表情列表
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getPage5Items() {
		if (page5Items == null) {
			page5Items = new ArrayList<Map<String, Integer>>();
			// The last page is shorter: indices 84 to 94 hold faces f081 to f090 and a delete
			// button, 11 cells instead of 21.
			for (int i = 84; i < 95; i++) {
				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("image", emotionIds[i]);
				page5Items.add(map);
			}
		}
		return page5Items;
	}

	/**
	 * 获得GridView数据
	 * 
	 * @return
	 */
	public ArrayList<GridView> getGridViews() {
		// Returns the live list filled by the constructor, always the five grids in page order.
		return gridViews;
	}
}
