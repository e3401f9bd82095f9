// Stands in for Android Studio's shared template parameters.
package com.android.tools.idea.wizard.template.impl

import com.android.tools.idea.wizard.template.StringParameter

val defaultPackageNameParameter: StringParameter
    get() = StringParameter("Package name", null, "com.example.myapplication")
