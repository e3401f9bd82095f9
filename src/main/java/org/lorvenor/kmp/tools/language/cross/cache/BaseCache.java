/*
 * Builds cache keys as the project's string form followed directly by the path.
 */
package org.lorvenor.kmp.tools.language.cross.cache;

import com.intellij.openapi.project.Project;

public class BaseCache {
    public String getKey(Project project, String path) {
        return project.toString() + path;
    }
}
