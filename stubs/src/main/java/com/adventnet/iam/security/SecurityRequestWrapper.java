/* Stand-in for the host product's (security filter) SecurityRequestWrapper: the checked view of a request, kept as
   request attribute "com.adventnet.iam.security.SecurityRequestWrapper"; its multipart files are the request's file
   parts (Servlet 3 getParts), each saved to a temporary file. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();
    private List<UploadedFileItem> files;

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        if (request instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) request;
        }
        Object existing = request.getAttribute(ATTRIBUTE);
        if (existing instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) existing;
        }
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
        request.setAttribute(ATTRIBUTE, wrapper);
        return wrapper;
    }

    public synchronized List<UploadedFileItem> getMultipartFiles() throws Exception {
        if (files == null) {
            List<UploadedFileItem> list = new ArrayList<>();
            for (Part part : getParts()) {
                String name = part.getSubmittedFileName();
                if (name == null) {
                    continue;
                }
                File tmp = File.createTempFile("upload", ".part");
                tmp.deleteOnExit();
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                list.add(new UploadedFileItem(part.getName(), new File(name).getName(), tmp, part.getContentType()));
            }
            files = list;
        }
        return files;
    }
}
