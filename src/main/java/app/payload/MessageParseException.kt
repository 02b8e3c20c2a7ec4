package app.payload

/** A message field PayloadNormalizer cannot turn into its canonical form. */
class MessageParseException(message: String) : IllegalArgumentException(message)
