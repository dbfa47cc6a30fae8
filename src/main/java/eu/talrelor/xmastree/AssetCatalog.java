/*
 * Holds fixed name lists for built-in decoration assets and turns them, or the entries of the
 * bundled assets.json, into lists of Asset objects. loadItems parses assets.json through
 * loadAssets and, for reward entries, copies the unlocked flag from the record CardRepository
 * already holds. buildDefaultItems creates Asset objects straight from the name arrays with
 * hard-coded layer, type, uploader and priority values. The class is abstract with only static
 * members, so it is used without instances.
 */
package eu.talrelor.xmastree;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AssetCatalog
{
	/**
	 * Order matters here: buildDefaultItems uses each name's index as its priority, so the first
	 * entry gets 0 and the thirteenth and last gets 12.
	 */
	public static final String[] backgrounds = {
			"bg_default",
			"bg_outdoors",
			"bg_outdoors_dark",
			"bg_color1",
			"bg_color2",
			"bg_color3",
			"bg_color4",
			"bg_color5",
			"bg_color6",
			"bg_color7",
			"bg_color8",
			"bg_color9",
			"bg_cartoon" };

	/**
	 * Every entry becomes a bonus asset with the fixed priority 111 and a different uploader from
	 * the other built-ins.
	 */
	public static final String[] bonusBackgrounds = {
			"bg_park_bonus",
			"bg_cabin_bonus" };

	public static final String[] darkBlueBonusBackgrounds = { "bg_darkblue_bonus" };

	public static final String[] trees = {
			"kerstboom",
			"kerstboomwhite" };

	/**
	 * All lights get priority 0 in buildDefaultItems, so this order sets only their place in the
	 * list.
	 */
	public static final String[] lights = {
			"decor_light",
			"decor_light_blue",
			"decor_light_orange",
			"decor_light_green",
			"decor_light_pink",
			"decor_light_red",
			"decor_light_white",
			"decor_new_light_round_gold",
			"decor_new_light_round_green",
			"decor_new_light_round_orange",
			"decor_new_light_round_pink",
			"decor_new_light_round_blue",
			"decor_new_light_round_red",
			"decor_new_light_round_white",
			"decor_new_light_round_yellow",
			"decor_new_light_star_gold",
			"decor_new_light_star_green",
			"decor_new_light_star_pink",
			"decor_new_light_star_yellow",
			"decor_new_light_star_blue",
			"decor_new_light_star_orange",
			"decor_new_light_star_white",
			"decor_new_light_star_lightpink" };

	static final String[] balls = {
			"balls2", "balls3", "balls4", "balls5", "balls6", "balls7", "balls8", "balls9", "balls10", "balls11", "balls12", "balls13",
			"balls14", "balls15", "balls16", "balls17", "balls18", "balls19", "balls20", "balls21", "balls22", "balls23", "balls24", "balls25",
			"balls26", "balls27", "balls28", "balls29", "balls30", "balls31", "balls32", "balls33" };
	/**
	 * The first 32 entries repeat balls in the same order, and further ball and cone names follow;
	 * positions do not track the numbers, since cones33 and cones34 sit between cones18 and
	 * cones19.
	 */
	static final String[] allBalls =
			new String[] {
					"balls2", "balls3", "balls4", "balls5", "balls6", "balls7", "balls8", "balls9", "balls10", "balls11", "balls12", "balls13",
					"balls14", "balls15", "balls16", "balls17", "balls18", "balls19", "balls20", "balls21", "balls22", "balls23", "balls24", "balls25",
					"balls26", "balls27", "balls28", "balls29", "balls30", "balls31", "balls32", "balls33", "balls1", "balls34", "balls35", "balls36",
					"balls37", "balls38", "balls39", "balls40", "balls41", "balls42", "balls43", "balls44", "balls45", "balls46", "balls47", "balls48",
					"balls49", "balls50", "balls51", "balls52", "balls53", "balls54", "balls55", "balls56", "balls57", "balls58", "balls59", "balls60",
					"balls61", "balls62", "balls63", "balls64", "balls65", "balls66", "balls67", "balls68", "balls69", "balls70", "balls71", "balls72",
					"balls73", "balls74", "balls75", "balls76", "balls77", "balls78", "balls79", "balls80", "balls81", "balls82", "balls83", "balls84",
					"balls85", "cones1", "cones2", "cones3", "cones4", "cones5", "cones6", "cones7", "cones8", "cones9", "cones10", "cones11", "cones12",
					"cones13", "cones14", "cones15", "cones16", "cones17", "cones18", "cones33", "cones34", "cones19", "cones20", "cones21", "cones22",
					"cones23", "cones24", "cones25", "cones26", "cones27", "cones28", "cones29", "cones30", "cones31", "cones32" };
	/**
	 * Positions do not follow the numbers in the names, for example misc40 sits between misc27 and
	 * misc29.
	 */
	static final String[] ornaments =
			new String[] {
					"owl1", "owl2", "owl3", "owl4", "misc1", "misc2", "misc3", "misc4", "misc5", "misc6",
					"misc7", "misc8", "misc9", "misc10", "misc11", "misc12", "misc13", "misc14", "misc15", "misc16",
					"misc17", "misc18", "elf1", "elf2", "elf3", "wooden_soldier1", "wooden_soldier2", "wooden_soldier3", "misc20", "misc21",
					"misc22", "misc23", "misc24", "misc25", "misc26", "misc27", "misc40", "misc29", "misc30", "misc31",
					"misc32", "misc33", "misc34", "misc28", "misc35", "misc36", "misc37", "misc38", "misc39", "misc41",
					"misc42", "misc43", "misc44", "stars1", "stars2", "stars3", "stars4", "stars5", "stars6", "stars7",
					"stars8", "stars9", "stars10", "stars11", "stars12", "stars13", "stars14", "stars15", "stars16", "stars17",
					"stars18", "stars19", "stars20", "stars21", "stars22", "stars23", "stars24", "stars25", "kralen1", "kralen2",
					"kralen3", "kralen4", "kralen5", "kralen6", "misc54", "misc55", "misc56", "misc46", "misc47", "misc48",
					"misc45", "misc49", "misc50", "misc51", "misc52", "misc53", "misc57", "misc58", "misc59", "misc60",
					"misc61", "misc62", "misc63", "misc64", "misc65", "misc66", "misc67", "misc68", "misc81", "candy_green1",
					"candy_green2", "candy_green3", "candy_green4", "candy_red1", "candy_red2", "candy_red3", "candy_red4", "candy_red5", "candy_red6",
					"candy_red7", "candy_red8", "cupcake1", "zuurstok1", "zuurstok2", "misc69", "misc70", "misc71", "misc77", "misc78", "misc79",
					"misc80", "misc72", "misc73", "misc74", "misc75", "misc76", "misc82", "misc83", "misc84", "misc85", "misc86",
					"misc87", "misc88", "misc89", "misc90", "misc91", "heart1", "heart2", "heart3", "heart13", "heart14",
					"heart15", "heart4", "heart5", "heart6", "heart7", "heart8", "heart9", "heart10", "heart16", "heart11",
					"heart12", "misc92", "misc93", "misc94", "misc95", "misc96", "misc97", "misc98", "misc99", "misc100", "misc101",
					"misc102", "misc103", "santadrupel", "dangling_santa", "misc104", "misc105", "snowman1", "snowman2", "pinguin", "stockings1",
					"stockings2", "stockings3", "misc106", "misc107", "misc108", "misc109", "misc110", "misc111", "misc19", "misc112", "misc113",
					"misc114", "misc115", "misc116", "misc117", "smallribbon1", "smallribbon2", "smallribbon3", "smallribbon4", "smallribbon5",
					"smallribbon6", "smallribbon7", "smallribbon8", "slinger1", "slinger2", "slinger3", "slinger4", "slinger5", "slinger6",
					"slinger7", "slinger8", "slinger9", "slinger10", "slinger11", "slinger12", "slinger13", "slinger14", "slinger15", "slinger16",
					"slinger17", "slinger18", "slinger19", "slinger20", "slinger21", "slinger22", "slinger23", "slinger24", "slinger25", "slinger26",
					"slinger27", "slinger28", "slinger29", "slinger30", "slinger31", "slinger32", "slinger33" };
	static final String[] presents = {
			"present1", "present2", "present3", "present4", "present5", "present6", "present7", "present8", "present9", "present10", "present11",
			"present12", "present13", "present14", "present15", "present16", "present17", "present18", "present19", "present20", "present21",
			"present22", "present23", "present24", "present25", "present26", "present27", "present28", "present29", "present30", "present31",
			"present32", "present33", "present34", "present35", "present36", "present37", "present38", "present39", "present40", "present41",
			"present42", "present43", "present44", "present45", "present46", "present47", "present48", "present49", "present50", "present51",
			"present52", "present53", "present54", "present55", "present56", "present57", "present58", "present59", "present60", "present61",
			"present62", "present63", "present64", "present65", "present66", "present67", "present68" };

	/**
	 * Reads assets.json as text through AppUtils and parses it as one JSON array; a parse failure
	 * is reported to Crashlytics and printed, and null is returned instead of an exception.
	 */
	private static JSONArray loadAssets()
	{
		JSONArray assetsJSON;

		try
		{
			assetsJSON = new JSONArray(AppUtils.readAssetAsString("assets.json"));
		}
		catch (JSONException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			assetsJSON = null;
		}

		return assetsJSON;
	}

	/**
	 * Builds one Asset per array entry via Asset.fromJson, keeping array order. An entry that
	 * throws JSONException is reported and skipped, so three entries with one bad object yield two
	 * assets. The raw List type means callers reach Asset only by cast.
	 */
	public static List loadItems()
	{
		JSONArray entries = loadAssets();
		// Sized to the entry count, the most the loop can add.
		List items = new ArrayList(entries.length());
		for (int i = 0; i < entries.length(); i++)
		{
			try
			{
				Asset asset = Asset.fromJson(entries.getJSONObject(i));
				// Carry over the unlocked state of an already stored asset
				if (asset.isReward)
				{
					// Only reward assets look up a stored copy by name; when nothing is stored the
					// lookup gives null and the parsed flag stays as it was.
					Asset existingItem = CardRepository.getAssetByName(asset.name);
					if (existingItem != null)
					{
						// The flag is only raised here: a stored unlocked asset unlocks the new
						// one, but a stored locked one never clears an unlocked value that came
						// from the JSON.
						if (existingItem.isUnlocked)
						{
							asset.isUnlocked = true;
						}
					}
				}

				items.add(asset);
			}
			catch (JSONException e)
			{
				// Covers errors from getJSONObject and fromJson for this entry only, so the loop
				// goes on with the next index.
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}

		return items;
	}

	/**
	 * Creates the built-in assets without reading any file: lights first, then backgrounds, bonus
	 * backgrounds and trees, each group in array order and all flagged builtIn. That gives 23
	 * lights, 13 backgrounds, 2 bonus backgrounds and 2 trees, 40 items in total.
	 */
	public static List buildDefaultItems()
	{
		List defaultItems = new ArrayList();

		// Lights
		for (int l = 0; l < lights.length; l++)
		{
			Asset light = new Asset();
			light.name = lights[l];
			light.layer = 3;
			light.type = 0;
			light.uploader = "Legacy";
			light.priority = 0;
			light.builtIn = true;

			defaultItems.add(light);
		}

		// Backgrounds
		for (int b = 0; b < backgrounds.length; b++)
		{
			Asset bg = new Asset();
			bg.name = backgrounds[b];
			bg.layer = 0;
			bg.type = 2;
			bg.uploader = "Legacy";
			// Priority follows array position, so bg_outdoors_dark gets 2.
			bg.priority = b;
			bg.builtIn = true;

			defaultItems.add(bg);
		}

		for (int b = 0; b < bonusBackgrounds.length; b++)
		{
			Asset bonusBg = new Asset();
			bonusBg.name = bonusBackgrounds[b];
			bonusBg.layer = 0;
			bonusBg.type = 2;
			bonusBg.uploader = "Imagineer";
			// Bonus backgrounds share one priority instead of an index, and only this group sets
			// isBonus.
			bonusBg.priority = 111;
			bonusBg.isBonus = true;
			bonusBg.builtIn = true;

			defaultItems.add(bonusBg);
		}

		for (int b = 0; b < trees.length; b++)
		{
			Asset tree = new Asset();
			tree.name = trees[b];
			tree.layer = 0;
			tree.type = 3;
			tree.uploader = "Legacy";
			tree.priority = 0;
			tree.builtIn = true;

			defaultItems.add(tree);
		}

		return defaultItems;
	}
}
