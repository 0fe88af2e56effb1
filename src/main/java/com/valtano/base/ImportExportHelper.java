/*
 * Callback interface whose single method receives a newly created top-level import object.
 */
package com.valtano.base;

public interface ImportExportHelper {

    void topLevelNodeCreated(ImportExportObject node);
}
