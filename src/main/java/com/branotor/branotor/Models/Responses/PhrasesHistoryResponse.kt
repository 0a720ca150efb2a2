/*
 * A mutable ArrayList of DayResponseModel entries, given its own named type.
 */
package com.branotor.branotor.Models.Responses

class PhrasesHistoryResponse : ArrayList<DayResponseModel>()
