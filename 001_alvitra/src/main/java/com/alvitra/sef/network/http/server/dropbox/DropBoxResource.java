/*
 * Maps the DropBox REST paths onto the injected DropBoxService. Each method binds its path
 * segments, plus the servlet request or response for uploads and downloads, and passes them on
 * unchanged; the service does the lookup, access checks and I/O. The list methods return
 * DropBoxItem lists that are serialized as JSON. Download methods return nothing because the
 * service streams the file into the response. Upload returns the files it stored. Failures reach
 * the client as the statuses declared in the class-level ApiResponses, each with an
 * HttpResourceError body.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.sef.network.http.server.jaxrs.exception.HttpResourceError;
import com.alvitra.sef.network.http.server.jaxrs.injection.ServiceInject;
import com.alvitra.sef.network.http.server.jaxrs.swagger.FileParam;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The DropBoxes of the node over HTTP: listing, download and upload of files in the folders that
 * the user may access, and download of shared resources (/dropbox/share/{dropBoxName}/{resourceId}).
 * Paths start with a DropBox folder name, e.g. GET /dropbox/download/mydropbox/myfolder/myfile.txt.
 */
@Path("/")
@Api(
        tags = "DropBox",
        produces = MediaType.APPLICATION_JSON,
        consumes = MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ApiResponses({
        // The codes come from the DropBoxException constants, so the documented statuses match
        // those that the service sets with status(...). Only 401 uses the servlet constant.
        @ApiResponse(code = DropBoxException.BAD_REQUEST_STATUS, message = "Bad request", response = HttpResourceError.class),
        @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized", response = HttpResourceError.class),
        @ApiResponse(code = DropBoxException.FORBIDDEN_STATUS, message = "Access denied", response = HttpResourceError.class),
        @ApiResponse(code = DropBoxException.NOT_FOUND_STATUS, message = "Not found", response = HttpResourceError.class),
        @ApiResponse(code = DropBoxException.SERVER_ERROR_STATUS, message = "Server error", response = HttpResourceError.class)
    })
public class DropBoxResource {

    // Filled in by the service injection before a method runs. Every endpoint uses it without a
    // null check.
    @ServiceInject
    DropBoxService service;

    @Path("/list")
    @GET
    @ApiOperation(value = "Lists the DropBoxes the user can see.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = DropBoxItem.class, responseContainer = "List"))
    public List<DropBoxItem> listDropBoxes() {
        // Takes no name or path, because the service filters the DropBoxes by what the session's
        // user may see.
        return service.listDropBoxes();
    }

    @Path("/list/{dropBoxName}")
    @GET
    @ApiOperation(value = "Lists the folders of a DropBox.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = DropBoxItem.class, responseContainer = "List"))
    public List<DropBoxItem> listFolders(
            @ApiParam(value = "DropBox name.", required = true)
            @PathParam("dropBoxName") String dropBoxName) {
        // The empty path makes the service list the DropBox's top-level folders instead of a
        // directory.
        return service.list(dropBoxName, "");
    }

    // The {path:.+} pattern lets the segment span slashes, so "/list/box/a/b" binds dropBoxName
    // "box" and path "a/b". A plain {path} would match only one segment, and deeper paths would
    // not reach this method.
    @Path("/list/{dropBoxName}/{path:.+}")
    @GET
    @ApiOperation(value = "Lists a directory of a DropBox.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = DropBoxItem.class, responseContainer = "List"))
    public List<DropBoxItem> list(
            @ApiParam(value = "DropBox name.", required = true)
            @PathParam("dropBoxName") String dropBoxName,
            @ApiParam(value = "Path in the DropBox, starting with a folder name.", required = true)
            @PathParam("path") String path) {
        // The path is passed as given; the service normalizes it and answers 404 when it does not
        // exist.
        return service.list(dropBoxName, path);
    }

    // Declared as octet-stream, but the service replaces the content type with the one its file
    // name maps to before writing. The method is void because the body goes straight to the
    // response.
    @Path("/download/{dropBoxName}/{path:.+}")
    @GET
    @ApiOperation(value = "Downloads a file of a DropBox.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = byte[].class))
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public void download(
            @ApiParam(value = "DropBox name.", required = true)
            @PathParam("dropBoxName") String dropBoxName,
            @ApiParam(value = "Path of the file in the DropBox, starting with a folder name.", required = true)
            @PathParam("path") String path,
            @Context HttpServletResponse response) {
        // The response is handed over so the service can set its headers and length before copying
        // the bytes.
        service.download(dropBoxName, path, response);
    }

    // Consumes multipart/form-data. The whole servlet request is passed on, so every file part is
    // stored, not only the one named "file".
    @Path("/upload/{dropBoxName}/{path:.+}")
    @POST
    @ApiOperation(value = "Uploads files into a directory of a DropBox.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = UploadedFile.class, responseContainer = "List"))
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public List<UploadedFile> upload(
            @ApiParam(value = "DropBox name.", required = true)
            @PathParam("dropBoxName") String dropBoxName,
            @ApiParam(value = "Path of the directory in the DropBox, starting with a folder name.", required = true)
            @PathParam("path") String path,
            @ApiParam(value = "File to upload.", required = true)
            @FileParam("file") String file,
            @Context HttpServletRequest request) {
        // The files are read from the multipart request by the service; the file parameter only
        // describes the API.
        return service.upload(dropBoxName, path, request);
    }

    // Takes the id of a shared resource instead of a path. The service reads the resource as the
    // user who shared it rather than as the session's user.
    @Path("/share/{dropBoxName}/{resourceId}")
    @GET
    @ApiOperation(value = "Downloads a shared resource of a DropBox.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = byte[].class))
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public void downloadShared(
            @ApiParam(value = "DropBox name.", required = true)
            @PathParam("dropBoxName") String dropBoxName,
            @ApiParam(value = "Id of the shared resource.", required = true)
            @PathParam("resourceId") String resourceId,
            @Context HttpServletResponse response) {
        // Unknown DropBoxes and unknown ids give 404; expired shares give 403.
        service.downloadShared(dropBoxName, resourceId, response);
    }
}
