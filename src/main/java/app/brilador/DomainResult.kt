package app.brilador

/**
 * Outcome of parsing a domain config: Empty when the store is switched off, Success with the cos
 * urls and business domains, or Failure with its cause.
 */
sealed class DomainResult {
    object Empty : DomainResult()

    class Success(@JvmField val cosUrls: List<String>, @JvmField val domains: Map<String, String>) : DomainResult()

    class Failure(@JvmField val error: Throwable) : DomainResult()
}
