/*
 * Pairs an Int level_id with an Int pair_id in one value.
 */
package com.branotor.branotor.Models.Responses

data class SetLangPairAndDifficultyRequest(val level_id: Int, val pair_id: Int)
