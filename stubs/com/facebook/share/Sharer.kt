// Stand-in for the Facebook SDK share API (not the real SDK): the result of a completed share.
package com.facebook.share

interface Sharer {
  class Result
}
