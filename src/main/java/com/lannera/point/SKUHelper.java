/*
 * Sets up in-app billing for the app: it names the catalogue of product SKUs and, in init, picks
 * the Google Play key and registers how each SKU maps onto each store's product id. init branches
 * on storeName, then on packageName and appVer, and feeds the chosen pairs to the shared
 * SkuManager instance through chained mapSku calls. Its only state of its own is STORE_KEYS_MAP,
 * which stays null until init runs. Mappings and the key map must therefore be in place before
 * billing code looks up a store SKU or a store key.
 */
package com.lannera.point;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;

/**
 * SKU constants and their mapping to the store specific SKUs.
 */

public final class SKUHelper {

	/**
	 * Package-private test SKU, not passed to mapSku by init, so no store mapping is registered
	 * for it here.
	 */
	static final String SKU_TEST01 = "test01";

	/**
	 * Package-private like test01, and likewise not mapped by init.
	 */
	static final String SKU_TEST02 = "test02";

	/**
	 * Package-private but mapped in every Google Play block of init, under its own name; no Amazon
	 * or Samsung id is registered for it.
	 */
	static final String SKU_PERSONAL_WORKOUT = "personal_workout";

	/**
	 * This is Google Play's reserved static test product id, so it needs no mapping of its own and
	 * init registers none.
	 */
	static final String SKU_TEST_DEFAULT = "android.test.purchased";

	//Package
	public static final String SKU_FatBurnerPackage = "fat_burner_package";
	/**
	 * The string value, not the constant name, is the product id the stores see: on Google Play it
	 * is used as is, and on Amazon it gets a package prefix.
	 */
	public static final String SKU_GymWorkoutPackage = "gym_workout_package";
	/**
	 * Mapped on Google Play and, in the std and pro Amazon branches, as prefix plus this value.
	 */
	public static final String SKU_HomeWorkoutPackage = "home_workout_package";
	/**
	 * Mapped like the other packages; none of the four package SKUs gets a Samsung mapping.
	 */
	public static final String SKU_RoutinePackage = "routine_package";

	//Workouts
	public static final String SKU_ByeByeBellyFat = "bb_belly_fat";
	/**
	 * Mapped on Google Play and in the std and pro Amazon branches, but given no Samsung id.
	 */
	public static final String SKU_FatBurnerFun = "fat_burner_fun";

	/**
	 * These seven workout SKUs are mapped on every store that init sets up, although the Amazon
	 * block for the com.underground.fitness.point package covers only some of them.
	 */
	public static final String SKU_3daysSplitHome = "three_daysplithomeextra";
	/**
	 * Mapped in all four mapping blocks, including the short Amazon list for the
	 * com.underground.fitness.point package.
	 */
	public static final String SKU_3daysSplit = "three_daysplitextra";
	/**
	 * Also one of the six SKUs in that short Amazon list.
	 */
	public static final String SKU_4daysSplitHome = "four_daysplithomeextra";
	/**
	 * Constant names and values differ here, so match on the value: "workout1extra" is the Google
	 * Play id, and with storeName 1 the Amazon id becomes "com.pro.fitness.point.workout1extra".
	 */
	public static final String SKU_4daysSplit = "workout1extra";
	/**
	 * The value "weightlossextra" is the store-side id, so renaming the constant is harmless, but
	 * editing the string changes the product every store is asked for.
	 */
	public static final String SKU_UltimateFatBurner = "weightlossextra";
	/**
	 * Mapped on Google Play, on Amazon with the std or pro prefix, and on Samsung with its own id.
	 */
	public static final String SKU_ClassicHSTPlan = "hstworkoutextra";
	/**
	 * Same pattern as the other workouts: one mapSku call per store in each branch.
	 */
	public static final String SKU_BeachBody = "beachbodyextra";

	/**
	 * The six routine SKUs are mapped on Google Play, on Amazon and on Samsung.
	 */
	public static final String SKU_SixPack = "routine1extra";
	/**
	 * On Amazon this value gets the std or pro prefix, and on Samsung it uses a separate literal
	 * id.
	 */
	public static final String SKU_PowerArms = "routine2extra";
	/**
	 * One of the routines also in the short Amazon list for com.underground.fitness.point.
	 */
	public static final String SKU_MuscleShoulders = "routineshouldersextra";
	/**
	 * Present in every Amazon list, including the short one.
	 */
	public static final String SKU_MuscleChest = "routinechestextra";
	/**
	 * Present in every Amazon list, including the short one.
	 */
	public static final String SKU_WideBack = "routinebackextra";
	/**
	 * Present in every Amazon list, including the short one.
	 */
	public static final String SKU_StrongLegs = "routinelegsextra";


	/**
	 * Stored in STORE_KEYS_MAP only when init gets storeName 0.
	 */
	public final static String GOOGLE_PLAY_STD_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnY6lIZsRwpP3lBPAYTp5IU72rNUEs+WCmvJE26tgbcwFgtTE9NzYJkN9dYb+xHBYOjsJNUYeg41LHM0ZFWRLLS6ZEGa1A14MEad7lJ4RuLpsqL8abbsO0fe20muhe4cPjtfNY/uBIFcaUz5dZtxrrNzm2rc0aDLwtnvB4P2cuXimOC7M85zNlPtHCDvFlCMZrK2ulcld61oIMWykUYmGSdwVR+sUturWzzksjMuqMFmCq8uFETSkUh8cTByQd26t2z5d/ALD/qwb5vluDqTDAS+wN/OHMZRR2gN2YcMMdAS5dEoLKUzzPQ6uB5xlHMmsERp3hq8otKO3cIrLZH3aAwIDAQAB";
	/**
	 * Stored in STORE_KEYS_MAP for any storeName other than 0, not just 1.
	 */
	public final static String GOOGLE_PLAY_PRO_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvCmntwjsRP1r7ko2d1CNwKh3tLE1QdXN9Nr8ENtLxXKy6QN0Wr67dLZYiPy+OANAK1Qfjy/LwkaAiZux4I40dJzIWIDqaO83/d+gZspttZuGZzH0h/Q6D5dl9e1C7vFRcpnWl41VgicLZGAbBWzszNPDVum5MGTmuP08HjPAZJioAx2PjGMXNDM3KXznt6wo6cyXaliLdeiJf+y8/pp9guAtI0ihWmUUwggjfFHyvep3CSJK+GmQlrIKxjBR1qVdowlBIcS4h/pIVft+M7WC/yigPhCa1mBA4g6q0SgX++VNBNcjlMkWRgu7sbgz/pGh4WaypuCsy9LEKzXwZ50ZMQIDAQAB";

	/**
	 * Null until init first runs, and replaced by a fresh map on each call; code that kept a
	 * reference to an earlier map keeps seeing that old map.
	 */
	public static Map<String, String> STORE_KEYS_MAP;

	/**
	 * The private constructor and the final class keep SKUHelper a holder of static members only.
	 */
	private SKUHelper() {

	}

	/**
	 * Registers store keys and SKU mappings for one build. storeName selects the key and the
	 * mapping set, while packageName and appVer only matter when storeName is 0. For example,
	 * storeName 1 maps "routine1extra" to "routine1extra" on Google Play, to
	 * "com.pro.fitness.point.routine1extra" on Amazon and to a Samsung id. A storeName outside 0
	 * and 1 still sets the pro key but registers no SKU mapping at all.
	 */
	public static void init(int storeName, String packageName, int appVer) {

		// A new map on each call, so entries from an earlier call are dropped rather than merged.
		STORE_KEYS_MAP = new HashMap<String, String>();

		// The map always holds exactly one entry, keyed by "com.google.play"; only the value
		// differs between the two cases.
		if (storeName == 0) //Play
			STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_STD_KEY);
		else
			STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_PRO_KEY);

		// storeName 0 has three sub-cases, tested in order. First, the
		// com.underground.fitness.point package gets Google Play plus a short Amazon list. Next,
		// appVer 1 gets Amazon only, with the "com.std.fitness.point." prefix and no Google Play
		// mappings. Any other case gets Google Play plus the std Amazon list. storeName 1 gets
		// Google Play, Amazon with the "com.pro.fitness.point." prefix, and Samsung. A null
		// packageName skips the first case because of the null check and falls through to the
		// appVer test.
		if (storeName == 0) {

            /* Google Play */

			if (packageName != null && packageName.equals("com.underground.fitness.point")) {

				// This chain makes 20 Google Play mappings, each with the store id equal to the
				// SKU, plus 6 Amazon mappings whose ids are the package name, a dot and the SKU
				// value. For example, "three_daysplitextra" becomes
				// "com.underground.fitness.point.three_daysplitextra". The std and pro Amazon
				// lists each make 19 mappings and leave out only the personal workout. The Samsung
				// list makes 13 mappings, covering the seven workouts and six routines but no
				// packages and neither of the two fat-burner workouts.
				SkuManager.getInstance()
						.mapSku(SKU_FatBurnerPackage, "com.google.play", SKU_FatBurnerPackage)
						.mapSku(SKU_GymWorkoutPackage, "com.google.play", SKU_GymWorkoutPackage)
						.mapSku(SKU_HomeWorkoutPackage, "com.google.play", SKU_HomeWorkoutPackage)
						.mapSku(SKU_RoutinePackage, "com.google.play", SKU_RoutinePackage)

						.mapSku(SKU_ByeByeBellyFat, "com.google.play", SKU_ByeByeBellyFat)
						.mapSku(SKU_FatBurnerFun, "com.google.play", SKU_FatBurnerFun)
						.mapSku(SKU_3daysSplitHome, "com.google.play", SKU_3daysSplitHome)
						.mapSku(SKU_3daysSplit, "com.google.play", SKU_3daysSplit)
						.mapSku(SKU_4daysSplitHome, "com.google.play", SKU_4daysSplitHome)
						.mapSku(SKU_4daysSplit, "com.google.play", SKU_4daysSplit)
						.mapSku(SKU_UltimateFatBurner, "com.google.play", SKU_UltimateFatBurner)
						.mapSku(SKU_ClassicHSTPlan, "com.google.play", SKU_ClassicHSTPlan)
						.mapSku(SKU_BeachBody, "com.google.play", SKU_BeachBody)

						.mapSku(SKU_SixPack, "com.google.play", SKU_SixPack)
						.mapSku(SKU_PowerArms, "com.google.play", SKU_PowerArms)
						.mapSku(SKU_MuscleShoulders, "com.google.play", SKU_MuscleShoulders)
						.mapSku(SKU_MuscleChest, "com.google.play", SKU_MuscleChest)
						.mapSku(SKU_WideBack, "com.google.play", SKU_WideBack)
						.mapSku(SKU_StrongLegs, "com.google.play", SKU_StrongLegs)

						.mapSku(SKU_PERSONAL_WORKOUT, "com.google.play", SKU_PERSONAL_WORKOUT)

				/*	Amazon	*/

						.mapSku(SKU_3daysSplit, "com.amazon.apps", "com.underground.fitness.point." + SKU_3daysSplit)
						.mapSku(SKU_4daysSplitHome, "com.amazon.apps", "com.underground.fitness.point." + SKU_4daysSplitHome)
						.mapSku(SKU_MuscleShoulders, "com.amazon.apps", "com.underground.fitness.point." + SKU_MuscleShoulders)
						.mapSku(SKU_MuscleChest, "com.amazon.apps", "com.underground.fitness.point." + SKU_MuscleChest)
						.mapSku(SKU_WideBack, "com.amazon.apps", "com.underground.fitness.point." + SKU_WideBack)
						.mapSku(SKU_StrongLegs, "com.amazon.apps", "com.underground.fitness.point." + SKU_StrongLegs);
			} else if (appVer == 1) {
		/*	Amazon	StdAPK	*/

				SkuManager.getInstance()
						.mapSku(SKU_3daysSplitHome, "com.amazon.apps", "com.std.fitness.point." + SKU_3daysSplitHome)
						.mapSku(SKU_3daysSplit, "com.amazon.apps", "com.std.fitness.point." + SKU_3daysSplit)
						.mapSku(SKU_4daysSplitHome, "com.amazon.apps", "com.std.fitness.point." + SKU_4daysSplitHome)
						.mapSku(SKU_4daysSplit, "com.amazon.apps", "com.std.fitness.point." + SKU_4daysSplit)
						.mapSku(SKU_UltimateFatBurner, "com.amazon.apps", "com.std.fitness.point." + SKU_UltimateFatBurner)
						.mapSku(SKU_ClassicHSTPlan, "com.amazon.apps", "com.std.fitness.point." + SKU_ClassicHSTPlan)
						.mapSku(SKU_BeachBody, "com.amazon.apps", "com.std.fitness.point." + SKU_BeachBody)

						.mapSku(SKU_SixPack, "com.amazon.apps", "com.std.fitness.point." + SKU_SixPack)
						.mapSku(SKU_PowerArms, "com.amazon.apps", "com.std.fitness.point." + SKU_PowerArms)
						.mapSku(SKU_MuscleShoulders, "com.amazon.apps", "com.std.fitness.point." + SKU_MuscleShoulders)
						.mapSku(SKU_MuscleChest, "com.amazon.apps", "com.std.fitness.point." + SKU_MuscleChest)
						.mapSku(SKU_WideBack, "com.amazon.apps", "com.std.fitness.point." + SKU_WideBack)
						.mapSku(SKU_StrongLegs, "com.amazon.apps", "com.std.fitness.point." + SKU_StrongLegs)

						.mapSku(SKU_ByeByeBellyFat, "com.amazon.apps", "com.std.fitness.point." + SKU_ByeByeBellyFat)
						.mapSku(SKU_FatBurnerFun, "com.amazon.apps", "com.std.fitness.point." + SKU_FatBurnerFun)
						.mapSku(SKU_FatBurnerPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_FatBurnerPackage)
						.mapSku(SKU_GymWorkoutPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_GymWorkoutPackage)
						.mapSku(SKU_HomeWorkoutPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_HomeWorkoutPackage)
						.mapSku(SKU_RoutinePackage, "com.amazon.apps", "com.std.fitness.point." + SKU_RoutinePackage);
			} else {

            /* Google Play */

				SkuManager.getInstance()
						.mapSku(SKU_FatBurnerPackage, "com.google.play", SKU_FatBurnerPackage)
						.mapSku(SKU_GymWorkoutPackage, "com.google.play", SKU_GymWorkoutPackage)
						.mapSku(SKU_HomeWorkoutPackage, "com.google.play", SKU_HomeWorkoutPackage)
						.mapSku(SKU_RoutinePackage, "com.google.play", SKU_RoutinePackage)

						.mapSku(SKU_ByeByeBellyFat, "com.google.play", SKU_ByeByeBellyFat)
						.mapSku(SKU_FatBurnerFun, "com.google.play", SKU_FatBurnerFun)
						.mapSku(SKU_3daysSplitHome, "com.google.play", SKU_3daysSplitHome)
						.mapSku(SKU_3daysSplit, "com.google.play", SKU_3daysSplit)
						.mapSku(SKU_4daysSplitHome, "com.google.play", SKU_4daysSplitHome)
						.mapSku(SKU_4daysSplit, "com.google.play", SKU_4daysSplit)
						.mapSku(SKU_UltimateFatBurner, "com.google.play", SKU_UltimateFatBurner)
						.mapSku(SKU_ClassicHSTPlan, "com.google.play", SKU_ClassicHSTPlan)
						.mapSku(SKU_BeachBody, "com.google.play", SKU_BeachBody)

						.mapSku(SKU_SixPack, "com.google.play", SKU_SixPack)
						.mapSku(SKU_PowerArms, "com.google.play", SKU_PowerArms)
						.mapSku(SKU_MuscleShoulders, "com.google.play", SKU_MuscleShoulders)
						.mapSku(SKU_MuscleChest, "com.google.play", SKU_MuscleChest)
						.mapSku(SKU_WideBack, "com.google.play", SKU_WideBack)
						.mapSku(SKU_StrongLegs, "com.google.play", SKU_StrongLegs)

						.mapSku(SKU_PERSONAL_WORKOUT, "com.google.play", SKU_PERSONAL_WORKOUT)

				/*	Amazon	StdAPK	*/

						.mapSku(SKU_3daysSplitHome, "com.amazon.apps", "com.std.fitness.point." + SKU_3daysSplitHome)
						.mapSku(SKU_3daysSplit, "com.amazon.apps", "com.std.fitness.point." + SKU_3daysSplit)
						.mapSku(SKU_4daysSplitHome, "com.amazon.apps", "com.std.fitness.point." + SKU_4daysSplitHome)
						.mapSku(SKU_4daysSplit, "com.amazon.apps", "com.std.fitness.point." + SKU_4daysSplit)
						.mapSku(SKU_UltimateFatBurner, "com.amazon.apps", "com.std.fitness.point." + SKU_UltimateFatBurner)
						.mapSku(SKU_ClassicHSTPlan, "com.amazon.apps", "com.std.fitness.point." + SKU_ClassicHSTPlan)
						.mapSku(SKU_BeachBody, "com.amazon.apps", "com.std.fitness.point." + SKU_BeachBody)

						.mapSku(SKU_SixPack, "com.amazon.apps", "com.std.fitness.point." + SKU_SixPack)
						.mapSku(SKU_PowerArms, "com.amazon.apps", "com.std.fitness.point." + SKU_PowerArms)
						.mapSku(SKU_MuscleShoulders, "com.amazon.apps", "com.std.fitness.point." + SKU_MuscleShoulders)
						.mapSku(SKU_MuscleChest, "com.amazon.apps", "com.std.fitness.point." + SKU_MuscleChest)
						.mapSku(SKU_WideBack, "com.amazon.apps", "com.std.fitness.point." + SKU_WideBack)
						.mapSku(SKU_StrongLegs, "com.amazon.apps", "com.std.fitness.point." + SKU_StrongLegs)

						.mapSku(SKU_ByeByeBellyFat, "com.amazon.apps", "com.std.fitness.point." + SKU_ByeByeBellyFat)
						.mapSku(SKU_FatBurnerFun, "com.amazon.apps", "com.std.fitness.point." + SKU_FatBurnerFun)
						.mapSku(SKU_FatBurnerPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_FatBurnerPackage)
						.mapSku(SKU_GymWorkoutPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_GymWorkoutPackage)
						.mapSku(SKU_HomeWorkoutPackage, "com.amazon.apps", "com.std.fitness.point." + SKU_HomeWorkoutPackage)
						.mapSku(SKU_RoutinePackage, "com.amazon.apps", "com.std.fitness.point." + SKU_RoutinePackage);
			}
		} else if (storeName == 1) {

            /* Google Play */

			SkuManager.getInstance()
					.mapSku(SKU_FatBurnerPackage, "com.google.play", SKU_FatBurnerPackage)
					.mapSku(SKU_GymWorkoutPackage, "com.google.play", SKU_GymWorkoutPackage)
					.mapSku(SKU_HomeWorkoutPackage, "com.google.play", SKU_HomeWorkoutPackage)
					.mapSku(SKU_RoutinePackage, "com.google.play", SKU_RoutinePackage)

					.mapSku(SKU_ByeByeBellyFat, "com.google.play", SKU_ByeByeBellyFat)
					.mapSku(SKU_FatBurnerFun, "com.google.play", SKU_FatBurnerFun)
					.mapSku(SKU_3daysSplitHome, "com.google.play", SKU_3daysSplitHome)
					.mapSku(SKU_3daysSplit, "com.google.play", SKU_3daysSplit)
					.mapSku(SKU_4daysSplitHome, "com.google.play", SKU_4daysSplitHome)
					.mapSku(SKU_4daysSplit, "com.google.play", SKU_4daysSplit)
					.mapSku(SKU_UltimateFatBurner, "com.google.play", SKU_UltimateFatBurner)
					.mapSku(SKU_ClassicHSTPlan, "com.google.play", SKU_ClassicHSTPlan)
					.mapSku(SKU_BeachBody, "com.google.play", SKU_BeachBody)

					.mapSku(SKU_SixPack, "com.google.play", SKU_SixPack)
					.mapSku(SKU_PowerArms, "com.google.play", SKU_PowerArms)
					.mapSku(SKU_MuscleShoulders, "com.google.play", SKU_MuscleShoulders)
					.mapSku(SKU_MuscleChest, "com.google.play", SKU_MuscleChest)
					.mapSku(SKU_WideBack, "com.google.play", SKU_WideBack)
					.mapSku(SKU_StrongLegs, "com.google.play", SKU_StrongLegs)

					.mapSku(SKU_PERSONAL_WORKOUT, "com.google.play", SKU_PERSONAL_WORKOUT)

			/*	Amazon	ProAPK	*/

					.mapSku(SKU_3daysSplitHome, "com.amazon.apps", "com.pro.fitness.point." + SKU_3daysSplitHome)
					.mapSku(SKU_3daysSplit, "com.amazon.apps", "com.pro.fitness.point." + SKU_3daysSplit)
					.mapSku(SKU_4daysSplitHome, "com.amazon.apps", "com.pro.fitness.point." + SKU_4daysSplitHome)
					.mapSku(SKU_4daysSplit, "com.amazon.apps", "com.pro.fitness.point." + SKU_4daysSplit)
					.mapSku(SKU_UltimateFatBurner, "com.amazon.apps", "com.pro.fitness.point." + SKU_UltimateFatBurner)
					.mapSku(SKU_ClassicHSTPlan, "com.amazon.apps", "com.pro.fitness.point." + SKU_ClassicHSTPlan)
					.mapSku(SKU_BeachBody, "com.amazon.apps", "com.pro.fitness.point." + SKU_BeachBody)

					.mapSku(SKU_SixPack, "com.amazon.apps", "com.pro.fitness.point." + SKU_SixPack)
					.mapSku(SKU_PowerArms, "com.amazon.apps", "com.pro.fitness.point." + SKU_PowerArms)
					.mapSku(SKU_MuscleShoulders, "com.amazon.apps", "com.pro.fitness.point." + SKU_MuscleShoulders)
					.mapSku(SKU_MuscleChest, "com.amazon.apps", "com.pro.fitness.point." + SKU_MuscleChest)
					.mapSku(SKU_WideBack, "com.amazon.apps", "com.pro.fitness.point." + SKU_WideBack)
					.mapSku(SKU_StrongLegs, "com.amazon.apps", "com.pro.fitness.point." + SKU_StrongLegs)

					.mapSku(SKU_ByeByeBellyFat, "com.amazon.apps", "com.pro.fitness.point." + SKU_ByeByeBellyFat)
					.mapSku(SKU_FatBurnerFun, "com.amazon.apps", "com.pro.fitness.point." + SKU_FatBurnerFun)
					.mapSku(SKU_FatBurnerPackage, "com.amazon.apps", "com.pro.fitness.point." + SKU_FatBurnerPackage)
					.mapSku(SKU_GymWorkoutPackage, "com.amazon.apps", "com.pro.fitness.point." + SKU_GymWorkoutPackage)
					.mapSku(SKU_HomeWorkoutPackage, "com.amazon.apps", "com.pro.fitness.point." + SKU_HomeWorkoutPackage)
					.mapSku(SKU_RoutinePackage, "com.amazon.apps", "com.pro.fitness.point." + SKU_RoutinePackage)

			/*	Samsung	ProAPK	*/

					.mapSku(SKU_3daysSplitHome, "com.samsung.apps", "100000104884/04")
					.mapSku(SKU_3daysSplit, "com.samsung.apps", "100000104884/03")
					.mapSku(SKU_4daysSplitHome, "com.samsung.apps", "100000104884/06")
					.mapSku(SKU_4daysSplit, "com.samsung.apps", "100000104884/05")
					.mapSku(SKU_UltimateFatBurner, "com.samsung.apps", "100000104884/12")
					.mapSku(SKU_ClassicHSTPlan, "com.samsung.apps", "100000104884/02")
					.mapSku(SKU_BeachBody, "com.samsung.apps", "100000104884/01")

					.mapSku(SKU_SixPack, "com.samsung.apps", "100000104884/10")
					.mapSku(SKU_PowerArms, "com.samsung.apps", "100000104884/09")
					.mapSku(SKU_MuscleShoulders, "com.samsung.apps", "100000104884/08")
					.mapSku(SKU_MuscleChest, "com.samsung.apps", "100000104884/07")
					.mapSku(SKU_WideBack, "com.samsung.apps", "100000104884/13")
					.mapSku(SKU_StrongLegs, "com.samsung.apps", "100000104884/11");
		}
	}
}
