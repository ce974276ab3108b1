/*
 * Provides a base Gradle task that builds fleetctl command lines from the project's fleet settings
 * and runs them through bash in the project directory. fleetctl applies an operation to the
 * configured units, unitsTilstand parses list-units output into rows for those units, and
 * ventTilTilstand polls those rows until every listed unit reaches the wanted state. units may be
 * a string, a collection or a closure, read anew on each call.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.DefaultTask

class BasisFleetTask extends DefaultTask {

  /**
   * Options left unset or set to the string 'null' become empty, and host key checking is passed
   * only when a tunnel is given.
   */
  def fleet_cmd = {
    def endpoint = project.fleet.endpoint && project.fleet.endpoint != 'null' ? "--endpoint=${ project.fleet.endpoint }" : ""
    def tunnel = project.fleet.tunnel && project.fleet.tunnel != 'null' ? "--tunnel=${ project.fleet.tunnel }" : ""
    def ssh_username = project.fleet.ssh_username && project.fleet.ssh_username != 'null' ? "--ssh-username=${ project.fleet.ssh_username }" : ""
    def strict_host_key_checking = tunnel != "" ? "--strict-host-key-checking=${ project.fleet.strict_host_key_checking }" : ""

    return "fleetctl $endpoint $tunnel $ssh_username $strict_host_key_checking"
  }

  def units = ""

  // angi om feil ved oppstart av unit skal ignoreres,
  // eller om det skal kastes exception
  def ignorerFeil = false

  String[] getUnits() {
    // unwrap units dynamic property hvis den er satt til script block
    def res = units instanceof Closure ? units.call() : units
    // make array from single strings
    return res instanceof Collection ? res : [res]
  }

  // kjører fleetctl på units property
  def fleetctl(String operasjon) {
    // Units are joined with spaces, so operation 'start' with ['a.service','b.service'] ends in
    // "start a.service b.service".
    def cmd = "${fleet_cmd()} ${operasjon} ${getUnits().join(" ")}"
    println "kaller $cmd"
    project.exec {
      workingDir project.projectDir
      executable 'bash'
      args '-c', cmd

      // With ignorerFeil false, a non-zero exit fails the task.
      ignoreExitValue ignorerFeil
    }
  }

  // returnerer aktiviteten til units, som en liste sammensatt av
  // relevante felter i fleetctl list-units, f.eks:
  // [db.service, e4946affe4f6..., active, running]
  def unitsTilstand() {
    def out = new ByteArrayOutputStream()
    def cmd = "${fleet_cmd()} list-units"
    project.exec {
      workingDir project.projectDir
      executable 'bash'
      args '-c', cmd

      standardOutput out
    }

    def units = getUnits()
    // Lines are split on whitespace and kept only when the first column names a unit, which drops
    // the header row.
    return out.toString().readLines().collect {
      it.split()
    }.findAll { units.contains(it[0]) }
  }

  // venter inntil timeoutSek sekunder på at units skal nå ønsket active/sub tilstand,
  // uten timeout venter den til tilstanden er nådd
  // returnerer true hvis tilstanden er nådd, false ellers
  def ventTilTilstand(String active, String sub, timeoutSek = null) {
    // Without a timeout this deadline is unused, since the loop condition stays true.
    long timeoutTid = System.currentTimeMillis() + (timeoutSek ?: 0) * 1000

    while(timeoutSek == null || System.currentTimeMillis() < timeoutTid) {
      def ikkeTilfredsstilt = unitsTilstand().findAll {
        !active.equalsIgnoreCase(it[2]) || !sub.equalsIgnoreCase(it[3])
      }
      ikkeTilfredsstilt.each {
        println "${it[0]} er ${it[2]}/${it[3]}, forventet $active/$sub"
      }
      // Units absent from list-units yield no row, so they never hold back success.
      if (ikkeTilfredsstilt.isEmpty()) {
        return true
      }

      // With timeoutSek 12, checks run at about 0, 5 and 10 seconds.
      sleep 5000
    }

    println "ønsket tilstand ikke oppnådd innen timeout"
    return false
  }

  // print out current status of unit
  def unitStatus(String unit) {
    def out = new ByteArrayOutputStream()
    def cmd = "${fleet_cmd()} status $unit"

    def res = project.exec {
      workingDir project.projectDir
      executable 'bash'
      args '-c', cmd
      // ignore non-zero exit code
      ignoreExitValue true

      standardOutput out
    }

    def result = out.toString()

    println "unit status $result"
    // The exit code is printed instead of failing the task.
    println "unit status exit: ${res.exitValue}"
  }
}
