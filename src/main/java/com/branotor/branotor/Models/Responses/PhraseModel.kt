/*
 * One phrase: id, original and translation text, plus an Int position.
 */
package com.branotor.branotor.Models.Responses

data class PhraseModel (val id:String, val original:String, val position:Int, val translation:String)
