/*
 * Holds named string constants for template resource names used in generating a Kotlin
 * Multiplatform project. They are grouped by target: Android, common code and Compose samples, iOS
 * and Xcode files, Gradle build files, and a Harmony (OHOS) app with its entry module, native
 * headers and ArkUI interop sources. Almost every value is a bare file name with an extension.
 * Where the same file name appears at more than one level of the generated tree, a prefix such as
 * "entry_", "lib_", "test_" or "ohos_test_" keeps the strings distinct.
 */
package org.lorvenor.kmp.tools.wizard.projectwizard.kmparch

/**
 * Every member is a const val, so the compiler copies the literal into each use site. A changed
 * value only reaches code that uses it once that code is recompiled, and every value must stay a
 * compile-time string literal.
 */
object Template {
    /**
     * The four ABOUT values ("Android about", "Common about", "Ios about", "Harmony about")
     * contain a space and no extension. They are the only members that do not look like file
     * names.
     */
    const val ANDROID_ABOUT = "Android about"

    const val ANDROID_MAIN_ACTIVITY = "android_main_activity.kt"

    /**
     * Platform-specific sources follow one pattern: the common name with a target infix before
     * ".kt". For example, PLATFORM "Platform.kt" pairs with "Platform.android.kt",
     * "Platform.ios.kt" and "Platform.ohos.kt", and DRAG_AND_DROP_DEMO follows the same pattern.
     */
    const val PLATFORM_ANDROID = "Platform.android.kt"
    const val ANDROID_MANIFEST = "android_manifest.xml"
    const val DRAG_AND_DROP_DEMO_ANDROID = "DragAndDropDemo.android.kt"

    // <editor-fold desc="res folder">
    const val DRAWABLE = "ic_launcher_background.xml"
    const val DRAWABLE_V24 = "ic_launcher_foreground.xml"

    const val MIPMAP_ANYDPI_V26_IC = "ic_launcher.xml"
    const val MIPMAP_ANYDPI_V26_IC_ROUND = "ic_launcher_round.xml"

    const val VALUES = "strings.xml"
    // </editor-fold>

    const val COMMON_ABOUT = "Common about"

    /**
     * The common section mixes one Compose resource XML with Kotlin sources. Of these, COMMON_APP
     * alone uses a snake_case name rather than the PascalCase form of the other sources.
     */
    const val COMMON_COMPOSE_RESOURCES_MULTIPLATFORM_XML = "compose_multiplatform.xml"
    const val COMMON_APP = "common_app.kt"
    const val COMPOSE_APP_COMMON_TEST = "ComposeAppCommonTest.kt"
    const val COMPONENT_DEMOS = "ComponentDemos.kt"
    const val GREETING = "Greeting.kt"
    const val PLATFORM = "Platform.kt"
    const val NAVIGATION = "Navigation.kt"
    const val BASIC_TEXT_DEMO = "BasicTextDemo.kt"
    const val DRAG_AND_DROP_DEMO = "DragAndDropDemo.kt"
    const val LAZY_COLUMN_DEMO = "LazyColumnDemo.kt"
    const val BOX_DEMO = "BoxDemo.kt"

    // <editor-fold desc="Samples">
    const val ALERT_DIALOG_SAMPLE = "AlertDialogSample.kt"
    /**
     * Each sample value is the PascalCase sample name plus ".kt". LOCALE_INFO_DEMO and
     * TEXT_FIELD_LOCALE_COMPARISON_DEMO also sit in this group even though their names end in
     * "Demo".
     */
    const val APP_BAR_SAMPLES = "AppBarSamples.kt"
    const val BACKDROP_SCAFFOLD_SAMPLES = "BackdropScaffoldSamples.kt"
    const val BADGE_SAMPLES = "BadgeSamples.kt"
    const val BOTTOM_NAVIGATION_SAMPLES = "BottomNavigationSamples.kt"
    const val BOTTOM_SHEET_SCAFFOLD_SAMPLES = "BottomSheetScaffoldSamples.kt"
    const val BUTTON_SAMPLES = "ButtonSamples.kt"
    const val CARD_SAMPLES = "CardSamples.kt"
    const val CONTENT_ALPHA_SAMPLES = "ContentAlphaSamples.kt"
    const val DRAWER_SAMPLES = "DrawerSamples.kt"
    const val ELEVATION_SAMPLES = "ElevationSamples.kt"
    const val EXPOSED_DROPDOWN_MENU_SAMPLES = "ExposedDropdownMenuSamples.kt"
    const val FLOATING_ACTION_BUTTON_SAMPLES = "FloatingActionButtonSamples.kt"
    const val ICON_BUTTON_SAMPLES = "IconButtonSamples.kt"
    const val LOCALE_INFO_DEMO = "LocaleInfoDemo.kt"
    const val LIST_SAMPLES = "ListSamples.kt"
    const val MENU_SAMPLES = "MenuSamples.kt"
    const val MODAL_BOTTOM_SHEET_SAMPLES = "ModalBottomSheetSamples.kt"
    const val NAVIGATION_RAIL_SAMPLE = "NavigationRailSample.kt"
    const val PROGRESS_INDICATOR_SAMPLES = "ProgressIndicatorSamples.kt"
    const val PULL_REFRESH_SAMPLES = "PullRefreshSamples.kt"
    const val SELECTION_CONTROLS_SAMPLES = "SelectionControlsSamples.kt"
    const val SLIDER_SAMPLE = "SliderSample.kt"
    const val SURFACE_SAMPLES = "SurfaceSamples.kt"
    const val SWIPEABLE_SAMPLES = "SwipeableSamples.kt"
    const val SWIPE_TO_DISMISS_SAMPLES = "SwipeToDismissSamples.kt"
    const val TAB_SAMPLES = "TabSamples.kt"
    const val TEXT_FIELD_SAMPLES = "TextFieldSamples.kt"
    const val TEXT_FIELD_LOCALE_COMPARISON_DEMO = "TextFieldLocaleComparisonDemo.kt"
    const val TEXT_SAMPLES = "TextSamples.kt"
    const val THEME_SAMPLES = "ThemeSamples.kt"
    // </editor-fold>

    // <editor-fold desc="iOS">
    const val IOS_ABOUT = "Ios about"

    // <editor-fold desc="src folder">
    const val COMPOSE_IOS_MAIN = "compose_ios_main.kt"
    const val PLATFORM_IOS = "Platform.ios.kt"
    const val DRAG_AND_DROP_DEMO_IOS = "DragAndDropDemo.ios.kt"
    // </editor-fold>

    // <editor-fold desc="iosapp folder">
    const val IOS_IOS_APP = "iosapp.swift"
    const val IOS_PROJECT = "project.pbxproj"
    // </editor-fold>

    // <editor-fold desc="Assets.xcassets folder">
    const val IOS_APP_CONFIGURATION = "config.xcconfig"
    const val IOS_CONTENT_VIEW_SWIFT = "contentview.swift"
    /**
     * The four asset-catalog JSON values differ only by their icons_, colors_, assets_ and
     * preview_ prefixes. This keeps four otherwise identical "contents.json"-style names apart as
     * separate strings.
     */
    const val IOS_ICONS_CONTENTS_JSON = "icons_contents.json"
    const val IOS_COLORS_CONTENTS_JSON = "colors_contents.json"
    const val IOS_ASSETS_CONTENTS_JSON = "assets_contents.json"
    const val IOS_PREVIEW_CONTENTS_JSON = "preview_contents.json"
    // </editor-fold>

    const val IOS_INFO_PLIST = "info.plist"
    const val CONTENTS_XCWORK = "contents.xcworkspacedata"
    // </editor-fold>

    // <editor-fold desc="gradle folder">
    // <editor-fold desc="root folder">
    const val GRADLE_PROPERTIES = "gradle.properties"
    const val SETTINGS_GRADLE = "settings.gradle.kts"
    // <editor-fold desc="gradle folder">
    const val TOML = "libs.versions.toml"
    /**
     * This value uses an underscore, "gradle_wrapper.properties", so it does not collide with
     * GRADLE_PROPERTIES "gradle.properties".
     */
    const val GRADLE_WRAPPER_PROPERTIES = "gradle_wrapper.properties"
    // </editor-fold>

    // <editor-fold desc="composeApp folder">
    const val GRADLE_KTS = "project_build.gradle.kts"
    /**
     * The two Gradle Kotlin scripts have distinct values, "project_build.gradle.kts" and
     * "compose.gradle.kts".
     */
    const val COMPOSE_GRADLE_KTS = "compose.gradle.kts"
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="Harmony">
    const val HARMONY_ABOUT = "Harmony about"

    // <editor-fold desc="根目录">
    const val GIT_IGNORE = ".gitignore"
    /**
     * These root-level Harmony names reappear for the entry module below with an "entry_" prefix.
     * For example, "build-profile.json5" here pairs with ENTRY_BUILD "entry_build-profile.json5",
     * and ".gitignore" pairs with "entry_.gitignore".
     */
    const val BUILD_PROFILE_JSON5 = "build-profile.json5"
    const val CODE_LINTER_JSON5 = "code-linter.json5"
    const val HVIGORFILE = "hvigorfile.ts"
    const val OH_PACKAGE_JSON5 = "oh-package.json5"
    // </editor-fold>

    // <editor-fold desc="AppScope目录">
    const val APP_JSON5 = "app.json5"
    // <editor-fold desc="resources目录">
    // <editor-fold desc="base目录">
    // <editor-fold desc="element目录">
    const val STRING_JSON = "string.json"
    // </editor-fold>

    // <editor-fold desc="media目录">
    const val LAYERED_IMAGE = "layered_image.json"
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="entry目录">
    const val ENTRY_BUILD = "entry_build-profile.json5"
    /**
     * ENTRY_HVIGORFILE "entry_hvigorfile.ts" stays distinct from HVIGORFILE "hvigorfile.ts" only
     * through its prefix.
     */
    const val ENTRY_HVIGORFILE = "entry_hvigorfile.ts"
    const val ENTRY_OH = "entry_oh-package.json5"
    const val ENTRY_GIT_IGNORE = "entry_.gitignore"
    const val ENTRY_OBFUSCATION = "entry_obfuscation-rules.txt"
    // <editor-fold desc="src目录">
    // <editor-fold desc="main目录">
    const val ENTRY_SRC_MAIN_MODULE = "module.json5"
    // <editor-fold desc="cpp目录">
    const val ENTRY_SRC_MAIN_CPP_CMAKE = "CMakeLists.txt"
    const val ENTRY_SRC_MAIN_CPP_NAPI = "napi_init.cpp"
    // <editor-fold desc="types目录">
    // <editor-fold desc="libentry目录">
    const val ENTRY_SRC_MAIN_CPP_TYPES_LIBENTRY_INDEX = "Index.d.ts"
    /**
     * This is a third package-manifest name, "lib_oh-package.json5". It is distinct from
     * OH_PACKAGE_JSON5 "oh-package.json5" and ENTRY_OH "entry_oh-package.json5".
     */
    const val ENTRY_SRC_MAIN_CPP_TYPES_LIBENTRY_OH = "lib_oh-package.json5"
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="ets目录">
    const val ENTRY_SRC_MAIN_ETS_ENTRYABILITY = "EntryAbility.ets"
    const val ENTRY_SRC_MAIN_ETS_ENTRYBACK = "EntryBackupAbility.ets"
    // <editor-fold desc="pages目录">
    const val ENTRY_SRC_MAIN_ETS_PAGES_INDEX = "Index.ets"
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="resources目录">
    // <editor-fold desc="base目录">
    // <editor-fold desc="element目录">
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_ELEMENT_COLOR = "color.json"
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_ELEMENT_FLOAT = "float.json"
    /**
     * "element_string.json" is kept apart from STRING_JSON "string.json" by its prefix. The color
     * file has a dark-mode counterpart named "dark_element_color.json".
     */
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_ELEMENT_STRING = "element_string.json"
    // </editor-fold>

    // <editor-fold desc="media目录">
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_MEDIA_LAYERED = "layered_image.json"
    // </editor-fold>

    // <editor-fold desc="profile目录">
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_PROFILE_BACKUP = "backup_config.json"
    /**
     * Unlike the prefixed pairs, ENTRY_SRC_MAIN_RESOURCES_BASE_MEDIA_LAYERED holds
     * "layered_image.json", the same string as LAYERED_IMAGE. The two constants therefore compare
     * equal.
     */
    const val ENTRY_SRC_MAIN_RESOURCES_BASE_PROFILE_MAIN = "main_pages.json"
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="dark目录">
    // <editor-fold desc="element目录">
    const val ENTRY_SRC_MAIN_RESOURCES_DARK_ELEMENT = "dark_element_color.json"
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="mock目录">
    const val ENTRY_SRC_MOCK_LIBENTRY = "Libentry.mock.ets"
    const val ENTRY_SRC_MOCK_MOCK = "mock-config.json5"
    // </editor-fold>
    // <editor-fold desc="ohosTest目录">
    // <editor-fold desc="ets目录">
    // <editor-fold desc="test目录">
    const val ENTRY_SRC_OHOSTEST_ETS_TEST_ABILITY = "Ability.test.ets"
    /**
     * "List.test.ets" belongs to the ohosTest set. The plain test set's list file is
     * ENTRY_SRC_TEST_LIST "test_List.test.ets", and ENTRY_SRC_OHOSTEST_MODULE likewise uses
     * "ohos_test_module.json5" so it stays distinct from "module.json5".
     */
    const val ENTRY_SRC_OHOSTEST_ETS_TEST_LIST = "List.test.ets"
    // </editor-fold>
    // </editor-fold>
    // <editor-fold desc="module.json5">
    const val ENTRY_SRC_OHOSTEST_MODULE = "ohos_test_module.json5"
    // </editor-fold>
    // </editor-fold>
    // <editor-fold desc="test目录">
    const val ENTRY_SRC_TEST_LIST = "test_List.test.ets"
    /**
     * "LocalUnit.test.ets" has no prefix, since no other value here shares its name.
     */
    const val ENTRY_SRC_TEST_LOCAL = "LocalUnit.test.ets"
    // </editor-fold>
    // </editor-fold>
    // </editor-fold>

    const val HVIGOR_CONFIG = "hvigor-config.json5"
    // </editor-fold>
    // <editor-fold desc="native">
    const val RAW_FILE = "raw_file.h"
    /**
     * The native group holds C header names plus one ".def" file, rather than Kotlin or ArkTS
     * sources.
     */
    const val RAW_FILE_MANAGER = "raw_file_manager.h"
    const val RESOURCE_DEF = "resource.def"
    // </editor-fold>

    const val ARKUI_VIEW = "ArkUIView.kt"

    /**
     * The interop values (list nested, list simple, render order, text input) are Kotlin sources
     * placed next to ARKUI_VIEW in the Harmony group.
     */
    const val INTEROP_LIST_NESTED = "InteropListNested.kt"

    const val INTEROP_LIST_SIMPLE = "InteropListSimple.kt"

    const val INTEROP_RENDER_ORDER = "InteropRenderOrder.kt"

    const val INTEROP_TEXT_INPUT = "InteropTextInput.kt"

    /**
     * MAIN_ARK_UI names the Kotlin source "MainArkUIViewController.kt". Its value does not match
     * its constant name word for word.
     */
    const val MAIN_ARK_UI = "MainArkUIViewController.kt"

    const val PLATFORM_OHOS = "Platform.ohos.kt"
    /**
     * This is the OHOS member of the DragAndDropDemo trio, alongside the Android and iOS variants.
     */
    const val DRAG_AND_DROP_DEMO_OHOS = "DragAndDropDemo.ohos.kt"
    // </editor-fold>
}
