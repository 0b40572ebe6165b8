package pl.sellero.sfa.common.utils

import pl.sellero.sfa.data.SfaDatabase

/**
 * Only reads sfaDb.writableDatabase and discards it, without running any statement.
 */
fun updateScnUpdate(sfaDb: SfaDatabase) {
    sfaDb.writableDatabase
}
