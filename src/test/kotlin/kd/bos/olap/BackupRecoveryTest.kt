/*
 * Tests backup and recovery on the HTTP and TCP shrek providers. The test backs up to a directory
 * target, writes again, drops the cube and then recovers it. The cells must come back as they were
 * at backup time. A cube whose name leads to an illegal backup path must fail without touching the
 * first cube.
 */
package kd.bos.olap

import java.nio.file.Files
import java.nio.file.Paths

import kd.bos.olap.StubFixture.amounts
import kd.bos.olap.StubFixture.defineCube
import kd.bos.olap.StubFixture.failure
import kd.bos.olap.StubFixture.metadata
import kd.bos.olap.StubFixture.newCubeName
import kd.bos.olap.StubFixture.open
import kd.bos.olap.StubFixture.select
import kd.bos.olap.StubFixture.write
import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class BackupRecoveryTest {
    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP])
    fun `a backup is saved under the server's name and recovers the dropped cube`(provider: String) {
        val cube = newCubeName()
        val connection = open(provider, cube)
        defineCube(connection, cube)
        write(connection, arrayOf("north", "2023", 10.5, 1), arrayOf("south", "2024", 4, 2))
        val directory = Files.createTempDirectory("backup").toString()
        val target = DirectFile(directory)
        OlapCommand(connection, BackupCommandInfo(target)).executeBackup()
        // executeBackup sets the target's url to the file the server named after the cube, placed
        // inside the given directory.
        assertEquals(Paths.get(directory, "$cube.bak").toString(), target.url)

        // This write happens after the backup. After recovery the query still expects
        // north|2023|10.5, so cells written after the backup are gone once recovery runs.
        write(connection, arrayOf("north", "2023", 1, 1))
        OlapCommand(connection, metadata(MetadataTypes.Cube, cube).also { it.action = CommandTypes.drop }).updateMetadata()
        OlapCommand(connection, RecoveryCommandInfo(target)).executeRecovery()
        assertEquals(listOf("north|2023|10.5", "south|2024|4"), select(connection, amounts("region", "year")))

        val badName = "x~$cube"
        val other = open(provider, badName)
        OlapCommand(other, metadata(MetadataTypes.Cube, badName)).updateMetadata()
        // The "~" in the cube name makes the server-named path illegal, so the backup fails with
        // the text of PathsException_1. The next assert shows that the first cube's cells are
        // unaffected.
        assertEquals("illegal path: $badName.bak", failure { OlapCommand(other, BackupCommandInfo(DirectFile(directory))).executeBackup() })
        assertEquals(listOf("north|2023|10.5", "south|2024|4"), select(connection, amounts("region", "year")))
    }
}
