# Writes the R classes of the Android libraries (AARs), as Gradle would: reads lines
# "<package> <R.txt line>" and gives each (type, name) one id across all libraries, so that
# view tags and ids of different libraries never collide. Styleable arrays and indexes are kept.
# Output: one R.java per package under the folder given as -v out=...
{
  pkg = $1; kind = $2; type = $3; name = $4
  if (type == "styleable") {
    value = (kind == "int[]") ? substr($0, index($0, "{")) : $5
  } else {
    key = type SUBSEP name
    if (!(key in ids)) {
      if (!(type in typeno)) typeno[type] = ++types
      ids[key] = sprintf("0x7e%02x%04x", typeno[type], ++count[type])
    }
    value = ids[key]
  }
  if ((pkg, type, name) in seen) next
  seen[pkg, type, name] = 1
  packages[pkg] = 1
  if (!((pkg, type) in body)) kinds[pkg] = kinds[pkg] " " type
  body[pkg, type] = body[pkg, type] "\n    public static " kind " " name " = " value ";"
}
END {
  for (pkg in packages) {
    dir = pkg; gsub(/\./, "/", dir); dir = out "/" dir
    system("mkdir -p " dir)
    file = dir "/R.java"
    print "package " pkg ";\n\npublic final class R {" > file
    n = split(kinds[pkg], list, " ")
    for (i = 1; i <= n; i++) print "  public static final class " list[i] " {" body[pkg, list[i]] "\n  }" > file
    print "}" > file
    close(file)
  }
}
