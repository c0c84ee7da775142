/*
 * Mutable record of one HTTP probe: the address, the DNS, TCP, TLS, request, write, first-response
 * and body-read costs, and the body size.
 */
package com.wellara.luban.radar.core.http

import androidx.annotation.Keep

@Keep
class HttpMetricsEntity {
    var address = ""

    var dns_cost: Long = 0L

    var tcp_connect_cost: Long = 0L

    var ssl_handshake_cost: Long = 0L

    var http_request_cost: Long = 0L

    var body_size: Long = 0L
    var http_wrote_requst_cost: Long = 0L
    var http_wrote_head_cost: Long = 0L
    var http_first_rsp_cost: Long = 0L
    var http_read_body_cost: Long = 0L
}
