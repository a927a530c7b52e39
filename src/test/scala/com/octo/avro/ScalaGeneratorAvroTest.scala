/*
 * Tests ScalaGeneratorAvro end to end. Each test writes Avro schema files into a temporary folder
 * or uses the examples folder, runs the generator into a fresh output folder, and checks the
 * relative paths and text of the .scala files it produces. Several tests then compile that output
 * in-process with scala-compiler to prove it is valid Scala. Error tests check the
 * ScalaGeneratorAvroException message. Command-line tests swap System.err, Console.out and the
 * generator's logger, and restore them in finally blocks.
 */
package com.octo.avro

import java.io.{ByteArrayOutputStream, File, FileOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.collection.mutable.ListBuffer
import scala.tools.nsc.reporters.StoreReporter
import scala.tools.nsc.{Global, Settings}

class ScalaGeneratorAvroTest {

  private val folder = new TemporaryFolder

  @Rule
  def temporaryFolder: TemporaryFolder = folder

  /**
   * The path is relative to the JVM working directory, so tests must run from the project root.
   */
  private val examples = new File("examples")

  /**
   * Creates parent directories so nested paths work, and returns the file so callers can pass it
   * on directly, as the Clock schema is.
   */
  private def write(file: File, text: String): File = {
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(UTF_8))
    file
  }

  private def read(file: File): String = new String(Files.readAllBytes(file.toPath), UTF_8)

  /**
   * Paths are relative to dir and sorted so they can be compared with fixed lists; for example
   * out/com/example/zoo/Animal.scala becomes "com/example/zoo/Animal.scala". The cast is needed
   * because toArray yields untyped elements.
   */
  private def scalaFiles(dir: File): Seq[String] =
    Files.walk(dir.toPath).toArray.map(p => dir.toPath.relativize(p.asInstanceOf[java.nio.file.Path]).toString)
      .filter(_.endsWith(".scala")).sorted.toSeq

  /** compiles the Scala files of dir with scala-compiler, failing with the compiler's messages */
  private def compileAll(dir: File): Unit = {
    val settings = new Settings()
    // Lets the compiler see the test JVM's classpath, which the generated sources need to resolve
    // their references.
    settings.usejavacp.value = true
    // Class files go to a separate folder so they never mix with the sources being compiled or
    // counted.
    settings.outdir.value = folder.newFolder().getPath
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    new global.Run().compile(scalaFiles(dir).map(new File(dir, _).getPath).toList)
    // On failure the assertion message holds every diagnostic the StoreReporter collected.
    assertFalse(reporter.infos.mkString("\n"), reporter.hasErrors)
  }

  /**
   * Only ScalaGeneratorAvroException is caught, so the AssertionError thrown by fail escapes when
   * body succeeds; the trailing "" only satisfies the String result type.
   */
  private def failure(body: => Any): String = try {
    body
    fail("no ScalaGeneratorAvroException")
    ""
  } catch {
    case e: ScalaGeneratorAvroException => e.getMessage
  }

  @Test
  def examplesGenerateScalaThatCompiles(): Unit = {
    val out = folder.newFolder()
    new ScalaGeneratorAvro(Seq(examples)).compileToDestination(out)
    val zoo = "com/example/zoo/"
    assertEquals(Seq("Address", "Animal", "Color", "Primitives", "Zip", "package").map(zoo + _ + ".scala"), scalaFiles(out))
    val animal = read(new File(out, zoo + "Animal.scala"))
    assertTrue(animal, animal.contains("abstract class Animal") && animal.contains("case class Dog("))
    // A schema alias becomes a type alias in the package object, with a _root_-qualified target.
    assertTrue(read(new File(out, zoo + "package.scala")).contains("type OldPrimitives = _root_.com.example.zoo.Primitives"))
    compileAll(out)
  }

  @Test
  def noNamespaceInlineEnumAndOneSegmentNamespaceAlias(): Unit = {
    val in = folder.newFolder()
    // This schema has no namespace, so its file should sit at the output root with no package
    // clause.
    write(new File(in, "Person.avsc"), """{"type":"record","name":"Person","fields":[{"name":"name","type":"string"}]}""")
    // Lock is declared inline in one field and reused by name in the next, so it must be generated
    // once as its own file.
    write(new File(in, "Cage.avsc"),
      """{"type":"record","name":"Cage","namespace":"zoo","aliases":["Box"],"fields":[{"name":"size","type":"int"},
        {"name":"lock","type":{"type":"enum","name":"Lock","symbols":["OPEN"]}},{"name":"spareLock","type":"Lock"}]}""")
    val out = folder.newFolder()
    new ScalaGeneratorAvro(Seq(in)).compileToDestination(out)
    assertEquals(Seq("Person.scala", "zoo/Cage.scala", "zoo/Lock.scala", "zoo/package.scala"), scalaFiles(out))
    assertFalse(read(new File(out, "Person.scala")).contains("package"))
    val packageObject = read(new File(out, "zoo/package.scala"))
    // A one-segment namespace yields a package object with no enclosing package line.
    assertEquals(Seq("package object zoo {"), packageObject.split("\n").filter(_.startsWith("package")).toSeq)
    assertTrue(packageObject.contains("type Box = _root_.zoo.Cage"))
    compileAll(out)
  }

  @Test
  def errors(): Unit = {
    def generator(schemas: String*): ScalaGeneratorAvro = {
      val in = folder.newFolder()
      schemas.zipWithIndex.foreach { case (s, i) => write(new File(in, s"S$i.avsc"), s) }
      new ScalaGeneratorAvro(Seq(in))
    }
    def record(name: String, fieldType: String) =
      s"""{"type":"record","name":"$name","namespace":"x","fields":[{"name":"f","type":"$fieldType"}]}"""
    assertEquals("Avro type x.B not found", failure(generator(record("A", "B"))))
    // Two records that reference each other must be rejected as a cycle.
    assertTrue(failure(generator(record("A", "B"), record("B", "A"))).startsWith("Loop in dependencies for "))
    assertTrue(failure(generator("""{"name":"A"}""")).endsWith("must have type attribut"))
    // An unknown parent is reported only by compileToDestination, not when the generator is built.
    val unknownParent = generator("""{"type":"record","name":"A","namespace":"x","extends":"x.Nope","fields":[]}""")
    assertTrue(failure(unknownParent.compileToDestination(folder.newFolder())).contains("extends to unknown class x.Nope"))
    assertEquals("Template dir nowhere/ not found",
      failure(new ScalaGeneratorAvro(Seq(examples), "nowhere/").compileToDestination(folder.newFolder())))
  }

  @Test
  def upToDateFilesAreNotWrittenAgainUnlessForced(): Unit = {
    val out = folder.newFolder()
    // The result lists written files: six the first time, none when outputs are up to date, and
    // six again with force.
    assertEquals(6, new ScalaGeneratorAvro(Seq(examples)).compileToDestination(out).size)
    assertEquals(0, new ScalaGeneratorAvro(Seq(examples)).compileToDestination(out).size)
    assertEquals(6, new ScalaGeneratorAvro(Seq(examples)).compileToDestination(out, force = true).size)
  }

  @Test
  def customTemplateFolder(): Unit = {
    val templates = folder.newFolder()
    for (t <- Seq("enum", "fixed", "package")) write(new File(templates, t + ".vm"), s"// custom $t\n")
    write(new File(templates, "record.vm"), "// custom record\n" +
      "#foreach ($field in $this.getAllFields($schema))#if ($this.isLogicalType($field))// logical $field.name()\n#end#end")
    val clock = write(new File(folder.newFolder(), "Clock.avsc"), """{"type":"record","name":"Clock","fields":[
      {"name":"hour","type":"int"},{"name":"tag","type":"string"},{"name":"day","type":{"type":"int","logicalType":"Day"}}]}""")
    val out = folder.newFolder()
    new ScalaGeneratorAvro(Seq(examples, clock), templates.getPath + "/").compileToDestination(out)
    assertEquals("// custom record\n// logical day\n", read(new File(out, "Clock.scala")).split("\\*/\n")(1))
    // Animal.scala must render the record template at least twice.
    assertTrue(read(new File(out, "com/example/zoo/Animal.scala")).contains("// custom record\n// custom record"))
    assertTrue(read(new File(out, "com/example/zoo/Color.scala")).contains("// custom enum"))
    assertTrue(read(new File(out, "com/example/zoo/package.scala")).contains("// custom package"))
  }

  private def capture(body: => Unit): (String, String) = {
    val out = new ByteArrayOutputStream
    val err = new ByteArrayOutputStream
    val systemErr = System.err
    // Autoflush makes err hold everything before it is read. System.err is global, so it is
    // restored in finally, while Console.withOut is already scoped.
    System.setErr(new PrintStream(err, true))
    try Console.withOut(out)(body) finally System.setErr(systemErr)
    (out.toString, err.toString)
  }

  @Test
  def commandLineHelpAndMissingTarget(): Unit = {
    assertTrue(capture(ScalaGeneratorAvro.main(Array("--help")))._1.startsWith("usage: case-classes-generator --target"))
    val (out, err) = capture(ScalaGeneratorAvro.main(Array("--schemas", examples.getPath)))
    assertTrue(out.startsWith("usage:"))
    // A missing --target prints usage on stdout and the error on stderr.
    assertEquals("Syntax error: --target must be set", err.trim)
  }

  @Test
  def commandLineReadsZipAndSeveralPaths(): Unit = {
    val zip = folder.newFile("schemas.zip")
    val zos = new ZipOutputStream(new FileOutputStream(zip))
    for (name <- Seq("Color", "Primitives")) {
      // Entries sit under a subdirectory, so the zip reader must find .avsc files at any depth.
      zos.putNextEntry(new ZipEntry(s"avro/$name.avsc"))
      zos.write(Files.readAllBytes(new File(examples, name + ".avsc").toPath))
    }
    zos.close()
    val out = folder.newFolder()
    val logged = ListBuffer[String]()
    val defaultLogger = ScalaGeneratorAvro.logger
    // Collects info, warn and error messages so the test can check the generation log; debug
    // output is ignored.
    ScalaGeneratorAvro.logger = new LoggerWrapper {
      def info(message: String) = logged += message
      def warn(message: String) = logged += message
      def error(message: String) = logged += message
      def debug(message: String) = ()
      def info(message: String, t: Throwable) = info(message)
      def warn(message: String, t: Throwable) = warn(message)
      def error(message: String, t: Throwable) = error(message)
      def debug(message: String, t: Throwable) = ()
    }
    try {
      // Several schema sources are joined with the platform path separator.
      val paths = zip.getPath + File.pathSeparator + new File(examples, "Animal.avsc").getPath
      ScalaGeneratorAvro.main(Array("--target", out.getPath, "--schemas", paths, "-v"))
    } finally {
      ScalaGeneratorAvro.logger = defaultLogger
      // The -v flag sets global state, so it is reset here along with the logger to keep other
      // tests unaffected.
      ScalaGeneratorAvro.verbose = false
    }
    assertEquals(6, scalaFiles(out).size)
    assertTrue(logged.mkString("\n"), logged.contains("Generated com/example/zoo/Animal.scala"))
  }
}
