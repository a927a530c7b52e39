/*
 * Finds the named Avro types declared in .avsc files, plain files, directories or zip/jar
 * archives, and returns the source files ordered so that a file comes after the files declaring
 * the types it uses. calculateSchemaOrder parses each JSON document with comments allowed and
 * hands the tree to visite. visite, helped by visiteField, fills two shared mutable maps: the URL
 * declaring each full type name, and the named types each record's fields refer to.
 * calculateSchemaOrder then reorders the type names until every dependency sits after its
 * dependents, failing after 50 passes or on undeclared names. Finally it maps the types to
 * distinct files and reverses that list; debug output and checks run only when assertions are
 * enabled.
 */
package com.octo.avro

import java.io.{File, FileInputStream}
import java.net.URL
import java.util.zip.ZipInputStream

import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.{JsonFactory, JsonNode, JsonParser}

import scala.annotation.elidable
import scala.annotation.elidable.ASSERTION
import scala.collection.JavaConversions._
import scala.collection.immutable.HashSet
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

private object SchemaParsingHelper {

  import com.octo.avro.ScalaGeneratorAvro.logger

  @elidable(ASSERTION) private def debug[T](body: => T) {
    if (getClass.desiredAssertionStatus) {
      body
    }
  }

  /**
   * Returns all files and subfolders under f, recursively.
   */
  private def crawlDirectory(f: File): Array[File] = {
    assert(f.isDirectory)
    // Direct children come first, followed by the descendants of each subfolder in turn;
    // directories themselves are included in the result.
    val these: Array[File] = f.listFiles
    these ++ these.filter(_.isDirectory()).flatMap(crawlDirectory)
  }

  /**
   * Parse avro files and return files in dependency order.
   *
   * @param schemas : directory and/or file("avsc","zip" or "jar") containing avro schemas
   */

  @throws[ScalaGeneratorAvroException]
  def calculateSchemaOrder(schemas: Seq[File]): (List[URL], Map[String, Seq[String]], Map[String, URL]) = {
    // Registering the mapper as the factory's codec lets parsers from this factory build trees,
    // and ALLOW_COMMENTS accepts comments inside schema files.
    val factory: JsonFactory = new JsonFactory()
    factory.enable(JsonParser.Feature.ALLOW_COMMENTS)

    val mapper: ObjectMapper = new ObjectMapper(factory)
    factory.setCodec(mapper)

    /*
     * Dependencies map (keys depends on values)
     * Every `key` type is associated with a ListBuffer which may be empty, containing the named types `key` depends on.
     */
    val dependenciesBuilder : mutable.Map[String, ListBuffer[String]] = mutable.Map.empty[String, ListBuffer[String]]
    val declaredInFile : mutable.Map[String, URL] = mutable.Map.empty[String, URL]

    schemas.foreach(file => {
      if (file.exists()) {
        if (!file.isDirectory && (file.getName.endsWith(".jar") || file.getName.endsWith(".zip"))) {
          // Prefix of a jar: URL; appending an entry name gives a URL pointing at that entry
          // inside the archive, for example jar:file:/x/s.zip!/a/B.avsc.
          val s = "jar:" + file.toURI.toURL + "!/"
          val zis: ZipInputStream = new ZipInputStream(new FileInputStream(file))
          try {
            var nextEntry = zis.getNextEntry
            while (nextEntry != null) {
              if (!nextEntry.isDirectory && nextEntry.getName.endsWith(".avsc")) {
                // The parser reads from the zip stream, which stops at the end of the current
                // entry, so exactly one entry's JSON tree is read here.
                visite(mapper.readTree(factory.createJsonParser(zis)), new URL(s + nextEntry.getName), "", declaredInFile, dependenciesBuilder)
              }
              nextEntry = zis.getNextEntry
            }
            zis.closeEntry()
          } finally zis.close()
        } else {
          // a plain file is read whatever its extension, a directory only yields its .avsc files
          val files: Array[File] = if (file.isDirectory) crawlDirectory(file).filter(x => !x.isDirectory && x.getName.endsWith(".avsc")) else Array(file)
          files.foreach(f => {
            val parser: JsonParser = factory.createJsonParser(f)
            try visite(mapper.readTree(parser), f.toURI.toURL, "", declaredInFile, dependenciesBuilder)
            finally parser.close()
          })
        }
      }
    })

    /*
     * Seq to avoid duplicate
     * key : type
     * value : dependencies of type
     */
    val dependencies : Map[String, Seq[String]]= dependenciesBuilder.mapValues(v => v.distinct).toMap

    debug {
      println("\nDependencies")
      println("------------")
      println(dependencies.filter(_._2 != Nil).mkString("\n"))
    }

    // Starts in the key order of a mutable hash map, so the initial order is arbitrary; the loop
    // below corrects it.
    var orderedTypes: ListBuffer[String] = ListBuffer.empty[String]
    orderedTypes ++= declaredInFile.keySet

    var targetOrderedTypes: ListBuffer[String] = null
    var update = true

    // fix order
    var loop = 50
    while (update) {
      update = false
      targetOrderedTypes = orderedTypes.clone()

      // Each type t at index i in the previous order moves every dependency d that sits before it
      // in the new list to the end. An undeclared d has index -1, so it is appended too. Example:
      // [B, A] where A uses B: B (0) is before A (1), so it moves, giving [A, B]; the next pass
      // changes nothing and the loop ends.
      orderedTypes.map(t => (t, orderedTypes.indexOf(t))).foreach(item => {

        val t: String = item._1
        val i: Int = item._2

        dependenciesBuilder.get(t).foreach(dep => {
          dep.foreach(d => {
            // The check uses the list being built, because d may already have been moved earlier
            // in this pass.
            if (targetOrderedTypes.indexOf(d) < i) {
              update = true
              targetOrderedTypes -= d
              targetOrderedTypes += d
            }
          })
        })
      })
      orderedTypes = targetOrderedTypes

      loop -= 1
      if (loop == 0) {
        // Collects the dependencies still placed before their dependents, so the error names the
        // types involved in the loop.
        val typesWithProblems = ListBuffer.empty[String]
        orderedTypes.map(t => (t, orderedTypes.indexOf(t))).foreach(item => {
          val t: String = item._1
          val i: Int = item._2
          dependenciesBuilder.get(t).foreach(dep => {
            dep.foreach(d => {
              if (targetOrderedTypes.indexOf(d) < i) {
                typesWithProblems += d
              }
            })
          })
        })
        val errorMsg: String = "Loop in dependencies for " + typesWithProblems.mkString(",")
        logger.error(errorMsg)
        throw new ScalaGeneratorAvroException(errorMsg)
      }
    }

    // Checks that no dependency precedes its dependent. Pairs declared in the same file are
    // ignored, since file order is all that the result needs. The sorted table is printed only
    // once, on the first error.
    debug {
      var ok = true

      orderedTypes.foreach(x => {
        val posX = orderedTypes.indexOf(x)
        dependenciesBuilder.get(x).foreach(dep => {
          dep.foreach(d => {
            if (posX > orderedTypes.indexOf(d)) {
              val dFile : Option[URL] = declaredInFile.get(d)
              val xFile : Option[URL] = declaredInFile.get(x)
              if (dFile != xFile) {
                println("ERROR: " + x + " > " + dep)
                if (ok) {
                  println("\nSorted types")
                  println("-------------")
                  println(orderedTypes.map(t => (t, declaredInFile.get(t))).mkString("\n"))
                  println
                }
                ok = false
              }
            }
          })
        })
      })
      println
      assert(ok)
    }

    // Names with no declaring file were referenced by some field but never declared; they entered
    // the list when they were appended with index -1.
    val notFound: ListBuffer[String] = orderedTypes.filter(x => declaredInFile.get(x) == None)
    if (notFound.size != 0) {
      notFound.foreach(notFoundType => {
        // Finds every type whose dependency list contains the missing name, so the log says where
        // it was referenced.
        val dep = for ((k,v) <- dependenciesBuilder; if v contains notFoundType) yield k
        logger.error(s"'$notFoundType' not declared for ${dep.toSeq.mkString(", ")}")
      })
      val plural = if(notFound.size>1) "s" else ""
      throw new ScalaGeneratorAvroException(s"Avro type$plural ${notFound.mkString(", ")} not found")
    }

    // The get cannot fail here, because every undeclared name has already caused an exception.
    var orderedFile: ListBuffer[URL] = orderedTypes.map(t => declaredInFile.get(t).get)
    // distinct keeps a file's first occurrence, so each file's place is decided by its earliest
    // type in the order.
    orderedFile = orderedFile.distinct
    // Types that are depended on end up last in the type order, so reversing puts the files
    // declaring dependencies before the files that use them.
    orderedFile = orderedFile.reverse

    debug {
      println("\nSorted files")
      println("-------------")
      println(orderedFile.mkString("\n"))
      println
    }

    (orderedFile.toList, dependencies, declaredInFile.toMap)
  }

  private def recordsTypes: Array[String] = Array("array", "enum", "fixed", "record")

  /**
    *
    * @param json               json tree
    * @param f                  url (file) witch contains json
    * @param defaultNameSpace   default name space
    * @param recordFullName     full name of the record to witch belong field
    * @param declaredInFile     map type - url (file)
    * @param dependencies       map type - dependencies
    */
  private def visiteField(json: JsonNode,
                          f: URL,
                          defaultNameSpace: String,
                          recordFullName : String,
                          declaredInFile: mutable.Map[String, URL],
                          dependencies: mutable.Map[String, ListBuffer[String]]) {
    // A JSON array is a union; each branch is visited as a possible dependency of the same record.
    if (json.isArray) {
      json.getElements.foreach(x => visiteField(x, f, defaultNameSpace, recordFullName, declaredInFile, dependencies))
    }
    else if (json.isTextual) {
      // A type given as a bare name is qualified with the enclosing namespace unless it already
      // contains a dot; primitive names yield None.
      val ft = filterDependecy(defaultNameSpace, json.asText())
      if (ft.isDefined) {
        val dependent: ListBuffer[String] = dependencies.getOrElse(recordFullName, ListBuffer.empty[String])
        dependent += ft.get
        dependencies.put(recordFullName, dependent)
      }
    }
    else if ("array".equals(json.get("type").asText())) {
      // Arrays and maps declare no type of their own, so the element type held in items or values
      // is visited instead.
      visiteField(json.get("items"), f, defaultNameSpace, recordFullName, declaredInFile, dependencies)
    } else if ("map".equals(json.get("type").asText())) {
      visiteField(json.get("values"), f, defaultNameSpace, recordFullName, declaredInFile, dependencies)
    } else {
      // What is left is an inline named type; when it has a name that is not standard, it becomes
      // a dependency of the record and is registered as declared in the same file.
      val calculatedFullName: String = getFullName(defaultNameSpace, json)

      val ft = filterDependecy(defaultNameSpace, json)
      if(ft.isDefined){
        // The entry for recordFullName exists because visite puts it before it visits the fields.
        dependencies.get(recordFullName).get += calculatedFullName
        visite(json, f, getNameSpace(calculatedFullName), declaredInFile, dependencies)
      }
    }
  }

  /**
    * Registers the named type described by json and the types its fields depend on.
    *
    * @throws com.octo.avro.ScalaGeneratorAvroException if a json element has no type
    */
  @throws[ScalaGeneratorAvroException]
  private def visite(json: JsonNode,
                     f: URL,
                     defaultNameSpace: String,
                     declaredInFile: mutable.Map[String, URL],
                     dependencies: mutable.Map[String, ListBuffer[String]] )
  : Unit = {
    if (json != null) {

      // Every visited element must have a type attribute; otherwise parsing stops with an
      // exception.
      if(json.get("type") == null){
        val errorMsg = s"$json must have type attribut"
        logger.error(errorMsg)
        throw new ScalaGeneratorAvroException(errorMsg)
      }

      // Registering the type first, even with an empty list, lets visiteField append to it; a
      // later declaration of the same full name replaces the file URL.
      val fullName = getFullName(defaultNameSpace, json)
      val dependent: ListBuffer[String] = dependencies.getOrElse(fullName, ListBuffer.empty[String])
      dependencies.put(fullName, dependent)
      declaredInFile.put(fullName, f)

      val fields: JsonNode = json.get("fields")
      if (fields != null) {
        // Field types are resolved against the namespace of this type's full name, not against the
        // namespace that was passed in.
        fields.getElements.foreach(x => visiteField(x.get("type"), f, getNameSpace(fullName), fullName, declaredInFile, dependencies))
      }

    }
  }

  /**
    *
    * @return name space calculted with fullName
    *         getNameSpace("a.b.c.D") = "a.b.c", getNameSpace("D") = ""
    */
  private def getNameSpace(fullName: String): String = fullName.substring(0, math.max(0, fullName.lastIndexOf('.')))

  /**
   * Returns an empty string when there is no name. Example: name Foo with no namespace attribute
   * and default a.b gives a.b.Foo, while namespace "" gives just Foo.
   */
  def getFullName(defaultNameSpace: String, json: JsonNode): String = {

    if(json.get("name") == null)
      return ""

    val name: String = json.get("name").asText()

    // full name is in the "name" attribute
    if( name.indexOf('.') != -1)
      return name

    var namespace: String = if (json.get("namespace") != null) json.get("namespace").asText() else defaultNameSpace
    if(namespace != "" ) namespace += "."
    namespace+name
  }

  /**
   * Same rule for a bare type name: a.b.C stays a.b.C, while C with default x gives x.C.
   */
  private def getFullName(defaultNameSpace: String, name: String): String = {

    if( name.indexOf('.') != -1)
      return name

    var namespace: String = defaultNameSpace
    if(namespace != "" ) namespace += "."
    namespace+name
  }

  /**
   * None when the inline element has no name or is named like a primitive, so it adds no
   * dependency.
   */
  private def filterDependecy(defaultNameSpace: String, json: JsonNode): Option[String] = {
    if (json.get("name") == null || isStandardType(json.get("name").asText())) {
      None
    } else {
      Some(getFullName(defaultNameSpace,json))
    }
  }

  private def filterDependecy(defaultNameSpace: String, depend: String): Option[String] = {
    if (isStandardType(depend)) {
      None
    } else {
      Some(getFullName(defaultNameSpace,depend))
    }
  }

  private def isStandardType(`type`: String): Boolean = STANDARD_TYPE.contains(`type`)

  /**
   * Avro primitive names plus enum; names in this set are never recorded as dependencies.
   */
  private val STANDARD_TYPE: HashSet[String] = HashSet(
    "null",
    "boolean",
    "bytes",
    "int",
    "long",
    "float",
    "double",
    "string",
    "enum")

}
