/* stand-in web client script: the API settings it holds */
(window.webpackJsonp=window.webpackJsonp||[]).push([[0],{7:function(e,t){const n="https://api.twitter.com",a="AAAAAAAAAAAAAAAAAAAAAFStandInBearerTokenForThisMachineOnly00000000000000000000";e.exports={apiHost:n,bearer:a}}}]);
