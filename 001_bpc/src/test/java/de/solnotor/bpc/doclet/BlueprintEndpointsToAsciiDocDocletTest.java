/*
 * Runs the javadoc tool in-process with BlueprintEndpointsToAsciiDocDoclet over one endpoint
 * source, passing the core's Blueprint file, and checks the AsciiDoc written to a temporary
 * directory. The source and Blueprint paths are relative, so the test must run from the module
 * directory.
 */
package de.solnotor.bpc.doclet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * The doclet run over an endpoint class registered in the core's Blueprint file.
 */
class BlueprintEndpointsToAsciiDocDocletTest {

    @Test
    void writesAsciiDocForTheEndpointsOfTheBlueprintFile() throws Exception {
        Path destDir = Files.createTempDirectory("bpc-doclet");
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        try (StandardJavaFileManager fileManager = javadoc.getStandardFileManager(null, null, null)) {
            // Surefire's test class path is used when set, else the JVM's, so the doclet can
            // resolve the types the endpoint source refers to.
            boolean success = javadoc.getTask(null, fileManager, null, BlueprintEndpointsToAsciiDocDoclet.class,
                    List.of("-osgiblueprintfile", "src/main/resources/OSGI-INF/blueprint/context.xml", "-destdir", destDir.toString(),
                            "--class-path", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))),
                    fileManager.getJavaFileObjects(new File("src/main/java/de/solnotor/bpc/core/bom/BomEndpoints.java"))).call();
            assertTrue(success);
        }

        // The page's file name is the endpoint's fully qualified class name with dots replaced by
        // underscores.
        String bomApi = Files.readString(destDir.resolve("de_solnotor_bpc_core_bom_BomEndpoints.adoc"));
        // Each row shows method and path as table cells; the brace of a path parameter is escaped
        // with a backslash so AsciiDoc does not read it as an attribute reference.
        assertTrue(bomApi.contains("`DELETE`| `/cxf/bpc-core/bom`"), bomApi);
        assertTrue(bomApi.contains("- Right : `BOMS_RELOAD`"), bomApi);
        assertTrue(bomApi.contains("`GET`| `/cxf/bpc-core/bom/bundle/\\{symbolicNameOfBundle}`"), bomApi);
        // apis.adoc is the index page and must name the endpoint page.
        String apis = Files.readString(destDir.resolve("apis.adoc"));
        assertTrue(apis.contains("de_solnotor_bpc_core_bom_BomEndpoints.adoc"));
        // A doc comment with an inline tag is written as its text.
        assertTrue(apis.contains("It uses the {@link BomCollectorService} to get the requested BOMs."), apis);
    }
}
