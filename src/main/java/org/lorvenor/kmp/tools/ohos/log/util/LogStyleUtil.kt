/*
 * Creates and caches the Swing text styles and theme-aware colors used to draw log text. Each
 * set*Style method puts one foreground color, a Monospaced font and size 15 into a Style.
 * addLogStyle registers a new, uniquely named style in the shared default StyleContext and applies
 * one of these methods to it. The originStyle, warnStyle and errorStyle getters each build their
 * style once and then reuse it.
 */
package org.lorvenor.kmp.tools.ohos.log.util

import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.text.Style
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext

object LogStyleUtil {

    /**
     * Counter behind getStyleId, so each call returns a new name (for example Style_0, then
     * Style_1) and addStyle never gets a repeated name.
     */
    private var colorId = 0
    fun getStyleId() = "Style_${colorId++}"

    private var  originStyleCache: Style? = null
    private var  warnStyleCache: Style? = null
    private var  errorStyleCache: Style? = null
    private var  transparentColorCache: Color? = null

    /**
     * The first read creates and stores the style, and later reads return that same Style object,
     * so any change to it reaches every user.
     */
    val originStyle get() = originStyleCache ?: addLogStyle(::setLogOriginStyle).apply { originStyleCache = this }
    val warnStyle get() = warnStyleCache?: addLogStyle(::setLogWarnStyle).apply { warnStyleCache = this }
    val errorStyle get() = errorStyleCache?: addLogStyle(::setLogErrorStyle).apply { errorStyleCache = this }

    val backgroundColor get() = JBColor.namedColor("TextField.background", UIUtil.getTextFieldBackground())

    val transparentColor get() = transparentColorCache ?: Color(0, 0, 0, 0).apply { transparentColorCache = this }

    val grayColor get() = JBColor.namedColor("Label.foreground", UIUtil.getLabelForeground())

    fun getLogOriginColor() = JBColor.namedColor("TextField.foreground", UIUtil.getTextFieldForeground())
    /**
     * JBColor takes the light-theme color first and the dark-theme color second.
     */
    fun getLogWarnColor() = JBColor(Color(0x97933D), Color(0xDBCE5F))

    /**
     * Both arguments are equal, so errors look the same under either theme.
     */
    fun getLogErrorColor() = JBColor(Color(0xEB6A61), Color(0xEB6A61))

    fun getLogLinkColor() = JBColor(Color(0x3F6ED3), Color(0x79AAFF))

    fun setLogOriginStyle(style: Style) {
        StyleConstants.setForeground(style, getLogOriginColor())
        StyleConstants.setFontFamily(style, "Monospaced")
        StyleConstants.setFontSize(style, 15)
    }
    fun setLogErrorStyle(style: Style) {
        StyleConstants.setForeground(style, getLogErrorColor())
        StyleConstants.setFontFamily(style, "Monospaced")
        StyleConstants.setFontSize(style, 15)
    }

    /**
     * This style has no cached getter, so a link Style is only made by passing this method to
     * addLogStyle, which builds a new one on every call.
     */
    fun setLogLinkStyle(style: Style) {
        StyleConstants.setForeground(style, getLogLinkColor())
        StyleConstants.setFontFamily(style, "Monospaced")
        StyleConstants.setFontSize(style, 15)
    }

    fun setLogWarnStyle(style: Style) {
        StyleConstants.setForeground(style, getLogWarnColor())
        StyleConstants.setFontFamily(style, "Monospaced")
        StyleConstants.setFontSize(style, 15)
    }

    /**
     * With a null setType, the new style is returned with no attributes set, and its null parent
     * means it resolves nothing from another style.
     */
    fun addLogStyle(setType: ((Style) -> Unit)? = null): Style {
        val factory: StyleContext = StyleContext.getDefaultStyleContext()
        // 创建样式
        val style: Style = factory.addStyle(getStyleId(), null)
        // 设置颜色
        setType?.let { it(style) }
        return style
    }

}
