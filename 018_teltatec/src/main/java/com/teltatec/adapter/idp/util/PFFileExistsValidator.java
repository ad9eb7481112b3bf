package com.teltatec.adapter.idp.util;

import com.teltatec.configservice.SysDirInfo;

import java.io.File;

import org.sourceid.config.GlobalRegistry;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/**
 * Field file validator that checks to make sure the file exists on the physical file system,
 * resolving the value relative to the server root directory
 */
public class PFFileExistsValidator extends FileExistsValidator {

    // Strip "server/default/../.." from the root dir
    final String basePath = ((SysDirInfo) GlobalRegistry
            .getService(SysDirInfo.class)).getRootDir().replace("server/default/../..","");


    /**
     * basePath is resolved once, when the instance is constructed. For example, the root
     * "/opt/pf/server/default/../.." becomes "/opt/pf/", so the joined path has a doubled
     * separator.
     */
    @Override
    public void validate(Field field) throws ValidationException {
        fileExists(basePath + File.separator + field.getValue());
    }

}
